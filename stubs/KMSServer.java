/*
 * Stand-in for the key management server (KMS) that the agent asks for its keys: not the real server,
 * a small in-memory HTTP server for tests and tries. It generates random 256-bit AES keys and IVs, keeps them
 * by name, and moves a file's key from one org to another. Nothing is kept once it stops.
 *
 * Run: java stubs/KMSServer.java <port>
 *
 * POST /key?name=N&create=true|false    the key named N, created when create=true; 404 when it does not exist
 * POST /migrate?fileId=F&oldOrgId=O&newOrgId=M    moves the key of file F from org O to org M; 404 when O has none
 * Every request carries its module's refresh token in the Authorization header; one without is refused (401).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Both endpoints take one path: answer splits the raw query on & and = into a map of decoded
 * values, checks only that an Authorization header is present and not empty, and then runs key or
 * migrate, turning a null result into a 404. Keys live in the shared KEYS map by their full name,
 * and migrate builds the org/O/file/F names from its parameters.
 */
public class KMSServer
{
	private static final Map<String, String> KEYS = new ConcurrentHashMap<>();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/key", exchange -> answer(exchange, KMSServer::key));
		server.createContext("/migrate", exchange -> answer(exchange, KMSServer::migrate));
		server.start();
		System.out.println("KMS stand-in listening on http://localhost:" + args[0]);
	}

	private static String key(Map<String, String> params)
	{
		String name = params.get("name");
		return "true".equals(params.get("create")) ? KEYS.computeIfAbsent(name, n -> newKey()) : KEYS.get(name);
	}

	private static String migrate(Map<String, String> params)
	{
		String file = "/file/" + params.get("fileId");
		String key = KEYS.remove("org/" + params.get("oldOrgId") + file);
		if(key == null)
		{
			return null;
		}
		KEYS.put("org/" + params.get("newOrgId") + file, key);
		return "{\"status\":\"migrated\"}";
	}

	private static String newKey()
	{
		byte[] key = new byte[32];
		byte[] iv = new byte[16];
		RANDOM.nextBytes(key);
		RANDOM.nextBytes(iv);
		Base64.Encoder encoder = Base64.getEncoder();
		return "{\"key\":\"" + encoder.encodeToString(key) + "\",\"iv\":\"" + encoder.encodeToString(iv) + "\"}";
	}

	private static void answer(HttpExchange exchange, Function<Map<String, String>, String> action) throws IOException
	{
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for(String param : query == null ? new String[0] : query.split("&"))
		{
			String[] pair = param.split("=", 2);
			params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		String token = exchange.getRequestHeaders().getFirst("Authorization");
		int status = 401;
		String body = "{\"error\":\"no refresh token\"}";
		if(token != null && !token.isEmpty())
		{
			String result = action.apply(params);
			status = result != null ? 200 : 404;
			body = result != null ? result : "{\"error\":\"no such key\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
