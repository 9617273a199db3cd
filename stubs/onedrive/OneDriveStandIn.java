/*
 * Stand-in for OneDrive for Business (SharePoint) and its OAuth token endpoint, for runs of the
 * service's oneDrive branch on this machine. Usage: java OneDriveStandIn.java PORT FOLDER REFRESH_TOKEN
 * - GET .../GetFileByServerRelativeUrl('PATH')/$value answers FOLDER/PATH for the current bearer
 *   token, 401 for any other token, 404 where no such file is.
 * - POST /token with grant_type=refresh_token and REFRESH_TOKEN answers a new access token (and a
 *   new refresh token), which from then on is the current one.
 * It starts with a random access token, so a stored token is stale until it has been refreshed.
 * The service reaches it with the token record's sharePointUrl http://127.0.0.1:PORT and the
 * setting office365.token.url=http://127.0.0.1:PORT/token.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OneDriveStandIn {

	private static String accessToken = UUID.randomUUID().toString();
	private static String refreshToken;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
		refreshToken = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/token", OneDriveStandIn::token);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int start = path.indexOf("GetFileByServerRelativeUrl('");
			int end = path.lastIndexOf("')/$value");
			if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply(exchange, 401, "{\"error\": \"invalid_token\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Path file = start < 0 || end < start ? folder
					: folder.resolve(path.substring(start + 28, end).replaceFirst("^/+", "")).normalize();
			if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
				reply(exchange, 404, "{\"error\": \"itemNotFound\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			reply(exchange, 200, Files.readAllBytes(file));
		});
		server.start();
		System.out.println("OneDrive stand-in on http://127.0.0.1:" + port + "/ serving " + folder);
	}

	private static synchronized void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		if (!"refresh_token".equals(form.get("grant_type")) || !refreshToken.equals(form.get("refresh_token"))) {
			reply(exchange, 400, "{\"error\": \"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		accessToken = UUID.randomUUID().toString();
		refreshToken = UUID.randomUUID().toString();
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		reply(exchange, 200, ("{\"token_type\": \"Bearer\", \"access_token\": \"" + accessToken
				+ "\", \"refresh_token\": \"" + refreshToken + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
