/*
 * Test helpers that run the app's screens against a local product API server on port 18090 and
 * drive Robolectric's paused main looper. startServer starts that server once per JVM and restores
 * direct connections; cutOffServer points every connection at a port nothing listens on until the
 * next startServer. waitUntil and settle run the looper in 20 ms steps with real sleeps in
 * between, so loader threads can answer while their posted results run; the view helpers search a
 * view tree by text.
 */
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

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import productapi.ProductApiServer;

/** Helpers for the screen tests: the API stand-in, waiting on the app's loader threads, finding views. */
final class Screens {

	/**
	 * Taken when the class loads, before any cutOffServer, so startServer can put back the JVM's
	 * own selector.
	 */
	private static final ProxySelector DIRECT = ProxySelector.getDefault();

	/**
	 * Shared by every test in the JVM and never stopped; it stays null while another process holds
	 * the port, so each later call tries again.
	 */
	private static HttpServer server;

	private Screens() {
	}

	/**
	 * Starts the product API stand-in, unless it runs, on the port that R.string.domain names, and lets
	 * the app reach it. When the port is taken, the stand-in started from the root runs there, on the
	 * same data, and the tests use it.
	 */
	static synchronized void startServer() throws Exception {
		// Restored on every call, even when the server already runs, so one test's cut-off never
		// carries into the next.
		ProxySelector.setDefault(DIRECT);
		if (server == null) {
			try {
				// The data folder is resolved against the working directory, so the tests need to
				// run from the project root.
				server = ProductApiServer.start(18090, Paths.get("stubs/productapi"));
			} catch (BindException taken) {
				// The README's stand-in serves the port.
			}
		}
	}

	/**
	 * Until the next startServer, the app's connections go to a closed port, as when the stand-in is
	 * down; one that runs outside the tests can't be stopped.
	 */
	static void cutOffServer() throws IOException {
		int closed;
		// Port 0 makes the system pick a free port; closing the socket right away leaves that port
		// with no listener, so the proxy set next refuses every connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("localhost", closed)));
	}

	/** Runs the main looper until condition holds, while the app's threads fetch pages. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// A 10 s deadline in real time; each pass runs 20 ms of looper time, checks, then sleeps
		// 20 ms so the loader threads get to run.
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
		// 25 passes of 20 ms each make the half second.
		for (int i = 0; i < 25; i++) {
			runFrame();
			Thread.sleep(20);
		}
	}

	/** Scrolls list to its last item and lets it lay out, which calls its scroll listener. */
	static void scrollToBottom(AbsListView list) {
		// For a grid with header cells the count includes them, so this is the last adapter
		// position rather than the last product.
		list.setSelection(list.getAdapter().getCount() - 1);
		runFrame();
	}

	/** Runs what the main looper has due over the next 20 ms, layout passes among it. */
	private static void runFrame() {
		// idleFor moves the paused looper's clock on by 20 ms and runs every message due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The activity the app last started, or null. */
	static Intent nextStarted() {
		// Each call takes the intent off Robolectric's record, so a second call gives the start
		// after it, or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The first view under root that is a TextView showing text, or null. */
	static TextView findText(View root, String text) {
		// contentEquals compares the characters of any CharSequence, so styled text still matches;
		// visibility is not checked, so hidden views count too.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			// Depth first, in child order: the first match in that order wins.
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * True when findText finds a match anywhere under root, root itself included.
	 */
	static boolean shows(View root, String text) {
		return findText(root, text) != null;
	}
}
