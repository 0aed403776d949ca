/*
 * Stand-in for the app's product API server, which can't be had here. Plain JDK; start it from the
 * project's root with `java stubs/productapi/ProductApiServer.java [port [data folder]]` (port 18090,
 * the app's R.string.domain). It serves the three calls the app makes from products.tsv beside it,
 * one item a line as `key<TAB>json` (key cat<catId>, pt<pt> or toutiao), in pages:
 *   GET /api/ProductAPI/getProducts?page=P&pageSize=N&catId=C
 *   GET /api/ProductAPI/getTemaiProducts?page=P&pageSize=N&pt=T
 *   GET /api/ProductAPI/getToutiaoProducts?page=P&pageSize=N
 * and answers /img/... with one placeholder picture.
 */
package productapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProductApiServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		start(port, Paths.get(args.length > 1 ? args[1] : "stubs/productapi"));
		System.out.println("Product API stand-in on http://localhost:" + port);
	}

	public static HttpServer start(int port, Path dataFolder) throws IOException {
		List<String> lines = Files.readAllLines(dataFolder.resolve("products.tsv"), StandardCharsets.UTF_8);
		byte[] picture = Files.readAllBytes(dataFolder.resolve("placeholder.png"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/ProductAPI/", exchange -> {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String call = exchange.getRequestURI().getPath().substring("/api/ProductAPI/".length());
			String key;
			if (call.equals("getProducts")) {
				key = "cat" + query.get("catId");
			} else if (call.equals("getTemaiProducts")) {
				key = "pt" + query.get("pt");
			} else if (call.equals("getToutiaoProducts")) {
				key = "toutiao";
			} else {
				reply(exchange, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
				return;
			}
			int page;
			int pageSize;
			try {
				page = Integer.parseInt(query.get("page"));
				pageSize = Integer.parseInt(query.get("pageSize"));
			} catch (NumberFormatException e) {
				reply(exchange, 400, "text/plain", "page and pageSize must be numbers".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String body = page(lines.stream().filter(line -> line.startsWith(key + "\t"))
					.map(line -> line.substring(key.length() + 1)).collect(Collectors.toList()), page, pageSize);
			reply(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/img/", exchange -> reply(exchange, 200, "image/png", picture));
		server.start();
		return server;
	}

	/** The reply for one page of items, or ok:false when that page holds none. */
	static String page(List<String> items, int page, int pageSize) {
		int from = (page - 1) * pageSize;
		if (page < 1 || pageSize < 1 || from >= items.size()) {
			return "{\"ok\":false}";
		}
		int pageCount = (items.size() + pageSize - 1) / pageSize;
		List<String> slice = items.subList(from, Math.min(items.size(), from + pageSize));
		return "{\"ok\":true,\"data\":{\"pageCount\":" + pageCount + ",\"pagelist\":["
				+ String.join(",", slice) + "]}}";
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return query;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
