package ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the news ranking server (nuzi-push.php / nuzi-pull.php), which can't be had.
 * nuzi-push.php records each action a reader reports for a news_id (CLICK counts 1, SHARE 2);
 * nuzi-pull.php answers [{"news_id": ..., "total_rank": ...}, ...] for the country, highest first.
 * Run: java stubs/ranking/ranking/RankingServer.java [port], with the app's host names pointed at
 * this machine (stubs/ranking/hosts).
 */
public class RankingServer {

	private final Map<String, Map<String, Integer>> ranksByCountry = new HashMap<String, Map<String, Integer>>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		new RankingServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}

	public RankingServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/nuzi-push.php", this::push);
		server.createContext("/nuzi-pull.php", this::pull);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void push(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		Map<String, Integer> ranks = ranksByCountry.computeIfAbsent(query.get("country"), c -> new HashMap<String, Integer>());
		ranks.merge(query.get("news_id"), "SHARE".equals(query.get("action_type")) ? 2 : 1, Integer::sum);
		answer(exchange, "OK");
	}

	private synchronized void pull(HttpExchange exchange) throws IOException {
		StringBuilder json = new StringBuilder("[");
		ranksByCountry.getOrDefault(query(exchange).get("country"), new HashMap<String, Integer>()).entrySet().stream()
				.sorted((a, b) -> b.getValue() - a.getValue())
				.forEach(e -> json.append(json.length() > 1 ? "," : "").append("{\"news_id\":\"").append(e.getKey())
						.append("\",\"total_rank\":").append(e.getValue()).append("}"));
		answer(exchange, json.append("]").toString());
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
