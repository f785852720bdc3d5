// Stand-in for the virus lookup server that R.string.xvlnw_api_server names. It looks the posted
// SHA-256 (form field "resource") up in signatures.txt beside it, a hash and a virus name a line,
// and answers {"virus":"<name>"}, or {"virus":""} for an unknown hash.
// Start: java stubs/lookup/LookupServer.java [port] [signature list]
package lookup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class LookupServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port, Paths.get(args.length > 1 ? args[1] : "stubs/lookup/signatures.txt"));
		System.out.println("Lookup server on http://127.0.0.1:" + port + "/");
	}

	public static HttpServer start(int port, Path signatures) throws IOException {
		Map<String, String> viruses = new HashMap<>();
		for (String line : Files.readAllLines(signatures)) {
			String[] fields = line.trim().split("\\s+", 2);
			if (fields.length == 2) {
				viruses.put(fields[0].toLowerCase(), fields[1]);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String hash = "";
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] pair = field.split("=", 2);
				if (pair.length == 2 && pair[0].equals("resource")) {
					hash = URLDecoder.decode(pair[1], StandardCharsets.UTF_8).toLowerCase();
				}
			}
			byte[] answer = ("{\"virus\":\"" + viruses.getOrDefault(hash, "") + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}
}
