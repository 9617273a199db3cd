/*
 * Stand-in for two object stores, OpenStack Swift and Azure Blob, for runs of the service's swift
 * and azureblob branches on this machine. It serves objects read-only from a folder, one
 * sub-folder a container. Usage: java StorageStandIn.java PORT FOLDER SWIFT_USER SWIFT_KEY ACCOUNT
 * - Swift: v1 authentication at http://127.0.0.1:PORT/auth/v1.0 with SWIFT_USER and SWIFT_KEY
 *   (a credential with provider swift and that URL without /v1.0 as endPointUrl), then objects
 *   under the storage URL that it answers, for the token that it gave.
 * - Azure Blob: blobs at http://127.0.0.1:PORT/ACCOUNT/CONTAINER/BLOB for requests signed
 *   "SharedKeyLite ACCOUNT:..." (the service started with -Dazureblob.endpoint=http://127.0.0.1:PORT/ACCOUNT).
 *   The signature itself is not checked.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.UUID;

public class StorageStandIn {

	private static final String SWIFT_ACCOUNT_PATH = "/v1/AUTH_standin/";

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
		String swiftUser = args[2];
		String swiftKey = args[3];
		String azurePath = "/" + args[4] + "/";
		String azureAuthorization = "SharedKeyLite " + args[4] + ":";
		String swiftToken = UUID.randomUUID().toString();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (path.endsWith("/v1.0")) {
				boolean known = swiftUser.equals(exchange.getRequestHeaders().getFirst("X-Auth-User"))
						&& swiftKey.equals(exchange.getRequestHeaders().getFirst("X-Auth-Key"));
				if (known) {
					exchange.getResponseHeaders().add("X-Auth-Token", swiftToken);
					exchange.getResponseHeaders().add("X-Storage-Url", "http://127.0.0.1:" + port + SWIFT_ACCOUNT_PATH);
				}
				reply(exchange, known ? 204 : 401, null);
			} else if (path.startsWith(SWIFT_ACCOUNT_PATH)
					&& swiftToken.equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
				serve(exchange, folder, path.substring(SWIFT_ACCOUNT_PATH.length()));
			} else if (path.startsWith(azurePath) && authorization != null
					&& authorization.startsWith(azureAuthorization)) {
				serve(exchange, folder, path.substring(azurePath.length()));
			} else {
				reply(exchange, 403, null);
			}
		});
		server.start();
		System.out.println("Storage stand-in on http://127.0.0.1:" + port + "/ serving " + folder);
	}

	private static void serve(HttpExchange exchange, Path folder, String objectPath) throws IOException {
		Path object = folder.resolve(objectPath).normalize();
		if (!object.startsWith(folder) || !Files.isRegularFile(object)) {
			reply(exchange, 404, null);
			return;
		}
		byte[] bytes = Files.readAllBytes(object);
		try {
			exchange.getResponseHeaders().add("ETag",
					HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().add("x-ms-blob-type", "BlockBlob");
		exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Files.getLastModifiedTime(object).toInstant().atOffset(ZoneOffset.UTC)));
		reply(exchange, 200, "HEAD".equals(exchange.getRequestMethod()) ? null : bytes);
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}
}
