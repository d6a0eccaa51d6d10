package datahost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a template's data host, a service of the larger application: answers each POST
 * with the success answer {"status":"1","info":...} whose info is the JSON object it was sent.
 * Start: java stubs/datahost/DataHost.java PORT
 */
public class DataHost {
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean post = "POST".equals(exchange.getRequestMethod()) && body.trim().startsWith("{");
			byte[] answer = (post ? "{\"status\":\"1\",\"info\":" + body + "}"
					: "{\"status\":\"0\",\"info\":\"invalidParams\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("data host on port " + args[0]);
	}
}
