// Stand-in for the portal's gates (http://android.gamesite.example/api/, android.ue.gamesite.example):
// checkGameMaintenance, checkOpenBrowser and checkDisplayTitle, each answering its setting of
// gates.properties beside this file (or -Dstandin.gates), read at every request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

final class PortalGates implements HttpHandler {
	static final Path SETTINGS = Path.of(System.getProperty("standin.gates", "stubs/standin/gates.properties"));

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Servers.params(exchange);
		String path = exchange.getRequestURI().getPath();
		String key = path.equals("/api/checkGameMaintenance") ? "is_game_maintenance"
				: path.equals("/api/checkOpenBrowser") ? "is_open_browser"
				: path.equals("/api/checkDisplayTitle") ? "is_display_title" : null;
		if (key == null) {
			Servers.sendText(exchange, 404, "not found");
		} else {
			Servers.sendText(exchange, 200, "{\"" + key + "\":\"" + setting(key) + "\"}");
		}
	}

	/** A value of gates.properties (UTF-8). */
	static String setting(String key) throws IOException {
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(SETTINGS, StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		String value = settings.getProperty(key);
		if (value == null) {
			throw new IOException(key + " missing in " + SETTINGS);
		}
		return value;
	}
}
