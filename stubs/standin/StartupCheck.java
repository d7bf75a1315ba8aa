// Stand-in for the startup check (ifs.php, act=startup): status 2 (passed), the maintenance flag and
// the notice of gates.properties, after the 32 hex digits of the MD5 of the rest.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

final class StartupCheck implements HttpHandler {
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Servers.params(exchange);
		if (!exchange.getRequestURI().getPath().endsWith("/ifs.php") || !"startup".equals(params.get("act"))) {
			Servers.sendText(exchange, 404, "not found");
			return;
		}
		// The en client (ugs1) reads its strings as Shift_JIS, the jp one as UTF-8.
		String host = exchange.getRequestHeaders().getFirst("Host");
		Charset charset = host != null && host.startsWith("ugs1.") ? Charset.forName("Shift_JIS") : StandardCharsets.UTF_8;
		boolean maintenance = Boolean.parseBoolean(PortalGates.setting("is_game_maintenance"));
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rest);
		out.writeByte(2);
		out.writeBoolean(maintenance);
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null && query.contains("DCMPAKEHO=")) {
			out.writeByte(0);
		}
		for (String key : new String[] { "notice_date", "notice_title", "notice_text" }) {
			byte[] text = PortalGates.setting(key).getBytes(charset);
			out.writeShort(text.length);
			out.write(text);
		}
		byte[] body = rest.toByteArray();
		StringBuilder answer = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
				answer.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(answer.toString().getBytes(StandardCharsets.US_ASCII));
		all.write(body);
		Servers.send(exchange, 200, "application/octet-stream", all.toByteArray(),
				"status 2, maintenance " + maintenance + ", notice of " + PortalGates.setting("notice_date"));
	}
}
