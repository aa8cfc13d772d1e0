/*
 * Stand-in for the company directory server, which can't be had here: a small HTTP server on
 * 127.0.0.1 over the data file stubs/companies.json.
 * GET /api/company/list?since=yyyy-MM-dd answers the companies whose updated_at is on or after
 * that day; POST /api/user/login with the form fields email, password and name answers a new
 * random user_token and the name, or 401 when email or password is empty.
 */
package directory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class DirectoryServer {

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode companies;
	private final HttpServer server;

	public DirectoryServer() throws IOException {
		companies = mapper.readTree(new File("stubs/companies.json"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/company/list", this::list);
		server.createContext("/api/user/login", this::login);
		server.start();
	}

	/** The base URL that the app's "server" setting takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void list(HttpExchange exchange) throws IOException {
		String since = fields(exchange.getRequestURI().getRawQuery()).getOrDefault("since", "");
		ArrayNode answer = mapper.createArrayNode();
		for (JsonNode entry : companies) {
			// updated_at starts with its yyyy-MM-dd day, so the texts compare as days do
			if (entry.get("company").get("updated_at").getTextValue().compareTo(since) >= 0) {
				answer.add(entry);
			}
		}
		send(exchange, 200, answer.toString());
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String email = form.getOrDefault("email", "");
		String password = form.getOrDefault("password", "");
		if (!"POST".equals(exchange.getRequestMethod()) || email.isEmpty() || password.isEmpty()) {
			send(exchange, 401, "{\"error\":\"email and password are needed\"}");
			return;
		}
		ObjectNode user = mapper.createObjectNode();
		user.put("user_token", UUID.randomUUID().toString());
		user.put("name", form.getOrDefault("name", ""));
		send(exchange, 200, user.toString());
	}

	/** Decodes a query or form body such as a=1&b=2. */
	private static Map<String, String> fields(String encoded) {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] field = pair.split("=", 2);
				fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
						field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
			}
		}
		return fields;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
