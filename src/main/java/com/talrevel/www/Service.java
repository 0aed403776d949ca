/*
 * Fetches a URL's body as text: readParse opens an HttpURLConnection with a 5 s connect and a 10 s
 * read timeout, copies the stream in 4 KB chunks, decodes it once as UTF-8 and always disconnects,
 * also when a read throws.
 */
package com.talrevel.www;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the product API's replies.
 */
public class Service {

	/**
	 * HTTP GET of url; returns the body read as UTF-8.
	 */
	public static String readParse(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		try {
			// getInputStream throws an IOException for an error status such as 404, so callers see
			// a refused connection and a failed request alike, as an exception.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// Decoding the whole buffer at the end, not per chunk, keeps a multi-byte character
			// that is split across two reads whole.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
