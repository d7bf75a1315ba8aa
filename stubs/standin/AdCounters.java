// Stand-in for the install and ad counters: norvolia.jp's referrer counter (/a counts an install that
// came by a referrer, for a hashed device id) and the ad SDK's report servers (ad-server.example,
// uid-service.example: they take a report, and give a device that sends no user id (f1) one, SAVE_UID).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

final class AdCounters implements HttpHandler {
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Servers.params(exchange);
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		if (host.equals("norvolia.jp")) {
			boolean counted = exchange.getRequestURI().getPath().equals("/a") && params.containsKey("serialized_params") && params.containsKey("eu");
			Servers.sendText(exchange, counted ? 200 : 400, counted ? "counted" : "not counted: no serialized_params or eu");
		} else if (params.get("f1") == null) {
			String uid = "u" + Integer.toHexString((params.get("h1") + "/" + params.get("s1") + "/" + params.get("a1")).hashCode());
			Servers.sendText(exchange, 200, "{\"SAVE_UID\":\"" + uid + "\"}");
		} else {
			Servers.sendText(exchange, 200, "{}");
		}
	}
}
