// Stand-in for the sign-in service (auth-service.example:443): HEAD /_ah/login with a Google token sets
// the ACSID cookie, GET /authcreate with that cookie answers the service token, the body's one line.
// The client reads the answer line by line and looks for "Set-Cookie:" as written, which the JDK's
// HTTP server (it sends "Set-cookie") can't give: so a raw TLS socket of its own, on 127.0.0.2:443.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

final class SignInService {
	static final String ADDRESS = Servers.NET + ".2";

	private SignInService() {
	}

	static void start(SSLContext context) throws IOException {
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName(ADDRESS));
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Servers.executor.execute(() -> answer(socket));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "standin-signin");
		thread.setDaemon(true);
		thread.start();
	}

	private static void answer(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			String requestLine = readLine(in);
			String cookie = "";
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				if (line.regionMatches(true, 0, "Cookie:", 0, 7)) {
					cookie = line.substring(7).trim();
				}
			}
			String[] request = requestLine.split(" ");
			String target = request.length > 1 ? request[1] : "";
			String path = target.replaceFirst("\\?.*", "");
			String status;
			String header = "";
			String body;
			if (path.equals("/_ah/login")) {
				// Any Google token the phone's account manager gave is taken; the cookie is made from it.
				Matcher m = Pattern.compile("[?&]auth=([^&]*)").matcher(target);
				String googleToken = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : "";
				if (googleToken.isEmpty()) {
					status = "403 Forbidden";
					body = "no auth";
				} else {
					String acsid = sign("g" + hash(googleToken));
					status = "200 OK";
					header = "Set-Cookie: ACSID=" + acsid + "; Path=/\r\n";
					body = "ACSID=" + acsid;
				}
			} else if (path.equals("/authcreate")) {
				Matcher m = Pattern.compile("ACSID=([^;\\s]+)").matcher(cookie);
				String account = m.find() ? verify(m.group(1)) : null;
				status = account == null ? "401 Unauthorized" : "200 OK";
				body = account == null ? "no ACSID cookie of this service" : sign("t" + hash(account));
			} else {
				status = "404 Not Found";
				body = "not found";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			boolean head = requestLine.startsWith("HEAD ");
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.0 " + status + "\r\n" + header + "Content-Type: text/plain; charset=UTF-8\r\nContent-Length: "
					+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			if (!head) {
				out.write(bytes);
			}
			out.flush();
			Servers.log(requestLine.replaceFirst(" HTTP/.*", "").replaceFirst(" ", " auth-service.example") + (cookie.isEmpty() ? "" : " cookie " + cookie)
					+ " -> " + status.substring(0, 3) + " \"" + body + "\"");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** One line of the request head, without its CR LF. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** value-mac: a value this stand-in issued, checked again by verify in any later run. */
	static String sign(String value) {
		return value + "-" + hash("standin:" + value);
	}

	/** The signed value, or null when the string was not issued here. */
	static String verify(String signed) {
		int dash = signed == null ? -1 : signed.lastIndexOf('-');
		if (dash < 0) {
			return null;
		}
		String value = signed.substring(0, dash);
		return signed.equals(sign(value)) ? value : null;
	}

	/** 16 hex digits of the SHA-256 of the text. */
	static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				hex.append(String.format("%02x", digest[i]));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
