// STAND-IN for the game's login server, which is not part of this project and is not rebuilt:
// a small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers the calls
// GamePlatform makes at mServerAddress (?c=mobile&m=apple_request_regist, apple_regist,
// apple_login, qq_3k_login) with the JSON fields it reads. Accounts are kept in memory.
// Point GamePlatform.mServerAddress at address().
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GameLoginServer {
	private final HttpServer server;
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, String> openAccounts = new ConcurrentHashMap<>();
	private final AtomicInteger nextAccount = new AtomicInteger(10001);

	public GameLoginServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/login", this::answer);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String json = "mobile".equals(query.get("c")) ? call(query.getOrDefault("m", ""), query) : refused();
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String call(String method, Map<String, String> query) {
		String user = query.get("user");
		switch (method) {
		case "apple_request_regist":
			String account;
			do {
				account = "mge" + nextAccount.getAndIncrement();
			} while (passwords.containsKey(account));
			return "{\"return_code\":0,\"user_account\":" + quote(account) + "}";
		case "apple_regist":
			if (user == null || query.get("pwd") == null || passwords.putIfAbsent(user, query.get("pwd")) != null) {
				return refused();
			}
			return "{\"return_code\":0}";
		case "apple_login":
			if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(query.get("pwd"))) {
				return refused();
			}
			return "{\"return_code\":0,\"session_key\":" + quote(newSessionKey()) + "}";
		case "qq_3k_login":
			if (query.get("open_id") == null || query.get("token") == null) {
				return refused();
			}
			String openAccount = openAccounts.computeIfAbsent(query.get("type") + ":" + query.get("open_id"),
					key -> "open" + nextAccount.getAndIncrement());
			return "{\"return_code\":0,\"session_key\":" + quote(newSessionKey()) + ",\"user_account\":"
					+ quote(openAccount) + "}";
		default:
			return refused();
		}
	}

	private static String refused() {
		return "{\"return_code\":-1}";
	}

	private static String newSessionKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
