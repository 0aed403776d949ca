package com.talrevel.www;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import productapi.ProductApiServer;

/** Helpers for the screen tests: the API stand-in, waiting on the app's loader threads, finding views. */
final class Screens {

	private static HttpServer server;

	private Screens() {
	}

	/** Starts the product API stand-in, unless it runs, on the port that R.string.domain names. */
	static synchronized void startServer() throws Exception {
		if (server == null) {
			server = ProductApiServer.start(18090, Paths.get("stubs/productapi"));
		}
	}

	static synchronized void stopServer() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Runs the main looper until condition holds, while the app's threads fetch pages. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			runFrame();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs the main looper for half a second, time enough for a page from the stand-in. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			runFrame();
			Thread.sleep(20);
		}
	}

	/** Scrolls list to its last item and lets it lay out, which calls its scroll listener. */
	static void scrollToBottom(AbsListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		runFrame();
	}

	/** Runs what the main looper has due over the next 20 ms, layout passes among it. */
	private static void runFrame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The activity the app last started, or null. */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The first view under root that is a TextView showing text, or null. */
	static TextView findText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static boolean shows(View root, String text) {
		return findText(root, text) != null;
	}
}
