// Stand-in for the publisher's API (https://api.publisher.example): checkAuth tells whether the sign-in
// stand-in issued a token, getAsoid gives the account id of a token, registCountry takes the country.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

final class PublisherApi implements HttpHandler {
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Servers.params(exchange);
		String path = exchange.getRequestURI().getPath();
		String token = params.get("at");
		boolean issued = token != null && token.startsWith("t") && SignInService.verify(token) != null;
		if (path.equals("/checkAuth")) {
			Servers.sendText(exchange, 200, issued ? "true" : "false");
		} else if (path.equals("/getAsoid")) {
			if (issued) {
				Servers.sendText(exchange, 200, accountId(token));
			} else {
				Servers.sendText(exchange, 403, "unknown token");
			}
		} else if (path.equals("/registCountry")) {
			boolean given = !params.getOrDefault("aid", "").isEmpty() && params.containsKey("country");
			Servers.sendText(exchange, given ? 200 : 400, given ? "true" : "false");
		} else {
			Servers.sendText(exchange, 404, "not found");
		}
	}

	/** Nine digits made from the token, the same for one token every time. */
	static String accountId(String token) {
		return Long.toString(100000000L + Long.parseLong(SignInService.hash(token).substring(0, 12), 16) % 900000000L);
	}
}
