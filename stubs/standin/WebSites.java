// Stand-in for the web sites the app's pages and its billing call: the portal (android.portal.example:
// the web panel's banner, where it leads as text and its image), the game site (android.game.example:
// its pages, each offering the shop's items as the links the app takes, and api/coinRegister, which
// registers a purchase's receipt) and the installer's portal (test-portal.example: lists the apps
// posted to it). Pages and the image come from src/main/data/web.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebSites implements HttpHandler {
	static final Path DATA = AssetServer.ROOT.resolve("web");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Servers.params(exchange);
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/api/coinRegister")) {
			coinRegister(exchange, params);
		} else if (host.equals("android.portal.example") && "ensign".equals(params.get("act"))) {
			Servers.sendText(exchange, 200, "http://android.game.example/?from=ensign&clps=" + params.get("clps"));
		} else if (host.equals("android.portal.example") && path.equals("/bar/ensign.jpg")) {
			byte[] image = Files.readAllBytes(DATA.resolve("bar/ensign.jpg"));
			Servers.send(exchange, 200, "image/jpeg", image, image.length + " bytes");
		} else if (host.equals("test-portal.example")) {
			installedApps(exchange, params);
		} else if (host.equals("android.game.example")) {
			page(exchange, host, params.getOrDefault("l", path), params.get("a"));
		} else {
			Servers.sendText(exchange, 404, "not found");
		}
	}

	/**
	 * A page of the game site: its name and account, the shop's items (shop_items.csv: id, type, name)
	 * as purchase and gold-money links, mail to support, the subscription's cancel and the site's index.
	 */
	static void page(HttpExchange exchange, String host, String name, String account) throws IOException {
		StringBuilder html = new StringBuilder("<html><head><title>" + host + " " + name + " (account " + account + ")</title></head><body>");
		List<String> rows = Files.readAllLines(DATA.resolve("shop_items.csv"), StandardCharsets.UTF_8);
		for (String row : rows.subList(1, rows.size())) {
			String[] item = row.split(",");
			html.append("<p>").append(item[2]).append(" <a href=\"asobimopayment://").append(item[0]).append(':').append(item[1])
					.append("\">buy</a> <a href=\"gmoney:").append(item[0]).append("\">gold money</a></p>");
		}
		html.append("<a href=\"mailto:support@android.game.example\">support</a> <a href=\"subscriptioncancel:\">cancel subscription</a> ")
				.append("<a href=\"http://").append(host).append("/shop.php?act=login&l=index&a=").append(account).append("\">index</a></body></html>");
		Servers.send(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8), "page " + name + ", " + (rows.size() - 1) + " items");
	}

	/**
	 * Registers a purchase's receipt: for each order of receipt_data, result_code 0 when the signature is
	 * the market stand-in's for that data, else 1 (not registered).
	 */
	static void coinRegister(HttpExchange exchange, Map<String, String> params) throws IOException {
		String receipt = params.getOrDefault("receipt_data", "");
		int code = MarketBillingService.sign(receipt).equals(params.get("signature")) ? 0 : 1;
		StringBuilder json = new StringBuilder("{\"receipt_result\":[");
		Matcher ids = Pattern.compile("\"notificationId\":\"([^\"]*)\"").matcher(receipt);
		for (int n = 0; ids.find(); n++) {
			json.append(n == 0 ? "" : ",").append("{\"notification_id\":\"").append(ids.group(1)).append("\",\"result_code\":").append(code).append('}');
		}
		Servers.sendText(exchange, 200, json.append("]}").toString());
	}

	/** The apps posted (PackageName, VersionName, VersionCode: lists split on ","), listed. */
	static void installedApps(HttpExchange exchange, Map<String, String> params) throws IOException {
		String[] names = params.getOrDefault("PackageName", "").split(",");
		String[] versions = params.getOrDefault("VersionName", "").split(",");
		String[] codes = params.getOrDefault("VersionCode", "").split(",");
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < names.length && !names[i].isEmpty(); i++) {
			list.append(i == 0 ? "" : ", ").append(names[i]).append(' ').append(i < versions.length ? versions[i] : "?")
					.append(" (").append(i < codes.length ? codes[i] : "?").append(')');
		}
		String html = "<html><head><title>installed: " + list + "</title></head><body>" + list + "</body></html>";
		Servers.send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), "lists " + list);
	}
}
