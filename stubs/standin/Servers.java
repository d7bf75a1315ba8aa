// Stand-in for the outside servers the program calls: one loopback HTTP server (127.0.0.1:80) and one
// HTTPS server (127.0.0.1:443), each request handed by its Host header to the stand-in of that host;
// the sign-in service has its own TLS socket (SignInService, 127.0.0.2:443). -Dstandin.net=127.0.N
// moves both to 127.0.N.1 and .2 (a hosts file of the same net), so that JVMs run side by side.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
	/** Keystore of the HTTPS server, made by the build (pom.xml, keytool). */
	static final String KEYSTORE = System.getProperty("standin.keystore", "target/standin.jks");
	static final String KEYSTORE_PASSWORD = "standin";
	/** The loopback net the servers listen on: .1 this server, .2 the sign-in service. */
	static final String NET = System.getProperty("standin.net", "127.0.0");
	static final String ADDRESS = NET + ".1";

	/** Handlers by "host" or "host/path-prefix" (the longest prefix wins). */
	private static final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
	/** The request body of the exchange this thread handles (HttpExchange's attributes are shared). */
	private static final ThreadLocal<byte[]> requestBody = new ThreadLocal<>();
	private static final ThreadLocal<String> formBody = new ThreadLocal<>();
	static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		return t;
	});

	static {
		String[] assetHosts = { "gs2.game.example", "gs2.gamesite.example", "ugs1.game.example", "alpha-assets.game.example" };
		for (String host : assetHosts) {
			add(host, new AssetServer());
			for (String key : new String[] { "/ifs-alfa-ad", "/ifs-alfa-ad-test" }) {
				add(host + key, new StartupCheck());
			}
		}
		add("api.publisher.example", new PublisherApi());
		add("android.gamesite.example", new PortalGates());
		add("android.ue.gamesite.example", new PortalGates());
		add("gs1.game.example", new GameServer());
		for (String host : new String[] { "android.portal.example", "android.game.example", "test-portal.example" }) {
			add(host, new WebSites());
		}
		for (String host : new String[] { "norvolia.jp", "ad-server.example", "uid-service.example" }) {
			add(host, new AdCounters());
		}
	}

	private Servers() {
	}

	/** Registers the stand-in of a host, or of a path under it ("host/path"). */
	public static void add(String hostAndPath, HttpHandler handler) {
		handlers.put(hostAndPath, handler);
	}

	/**
	 * Starts the servers once per JVM and returns when they listen. Robolectric loads this class anew in
	 * each of its sandboxes, so the mark is a system property.
	 */
	public static void startAll() throws Exception {
		synchronized (System.getProperties()) {
			if (System.getProperty("standin.listening") == null) {
				start();
				System.setProperty("standin.listening", ADDRESS + ":80, " + ADDRESS + ":443, " + SignInService.ADDRESS + ":443");
				System.out.println("[standin] listening on " + System.getProperty("standin.listening"));
			}
		}
	}

	private static void start() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 50);
		SSLContext context = sslContext();
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", Servers::dispatch);
			server.setExecutor(executor);
			server.start();
		}
		SignInService.start(context);
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = KEYSTORE_PASSWORD.toCharArray();
		KeyStore keys = KeyStore.getInstance(new File(KEYSTORE), password);
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		// The JVM's first TLS provider: under Robolectric that is Conscrypt, with which the JDK's own
		// (SunJSSE) can't start.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		requestBody.remove();
		formBody.remove();
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			String path = exchange.getRequestURI().getPath();
			HttpHandler handler = null;
			for (String key = host + path; handler == null; key = key.substring(0, key.lastIndexOf('/'))) {
				handler = handlers.get(key);
				if (key.indexOf('/') < 0) {
					break;
				}
			}
			if (handler == null) {
				send(exchange, 404, "text/plain", "not found".getBytes(), "no stand-in for this host and path");
			} else {
				handler.handle(exchange);
			}
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			exchange.close();
		}
	}

	/** The query's parameters, or for a form POST the body's, decoded (UTF-8). */
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		if ("POST".equals(exchange.getRequestMethod())) {
			String body = new String(body(exchange), StandardCharsets.UTF_8);
			formBody.set(body);
			parse(body, params);
		}
		return params;
	}

	private static void parse(String query, Map<String, String> params) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		if (requestBody.get() == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(out);
			}
			requestBody.set(out.toByteArray());
		}
		return requestBody.get();
	}

	/** Answers with the status, the body and its Content-Length, and logs the request and what was answered. */
	static void send(HttpExchange exchange, int status, String type, byte[] body, String what) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		if (head) {
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
		}
		log(exchange, status + " " + what);
		exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	static void sendText(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8), "\"" + text + "\"");
	}

	private static void log(HttpExchange exchange, String what) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String body = formBody.get();
		String query = exchange.getRequestURI().getRawQuery();
		log(exchange.getRequestMethod() + " " + host + exchange.getRequestURI().getRawPath()
				+ (query == null ? "" : "?" + query) + (body == null ? "" : " body " + body) + " -> " + what);
	}

	static void log(String line) {
		System.out.println("[standin] " + line);
	}
}
