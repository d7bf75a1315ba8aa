// Stand-in for the asset server (dlPath.php, dlFileSetBinTry.php, a plain path): serves the project's
// data folder (src/main/data, or -Dstandin.data); a folder named like an archive (.jar, .zip) is sent
// packed; the version file answers the version_file setting of gates.properties when it is set.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class AssetServer implements HttpHandler {
	static final Path ROOT = Path.of(System.getProperty("standin.data", "src/main/data")).toAbsolutePath().normalize();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Servers.params(exchange);
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/dlPath.php")) {
			byte[] data = read(params.getOrDefault("path", ""));
			if (data == null) {
				Servers.sendText(exchange, 404, "not found");
			} else if (params.containsKey("limit")) {
				// At most limit bytes from pos; x-full_len tells the whole length, the client asks again for the rest.
				int pos = Math.min(Integer.parseInt(params.getOrDefault("pos", "0")), data.length);
				int length = Math.min(Integer.parseInt(params.get("limit")), data.length - pos);
				byte[] part = new byte[length];
				System.arraycopy(data, pos, part, 0, length);
				exchange.getResponseHeaders().set("x-full_len", Integer.toString(data.length));
				Servers.send(exchange, 200, "application/octet-stream", part, length + " of " + data.length + " bytes from " + pos);
			} else {
				Servers.send(exchange, 200, "application/octet-stream", data, data.length + " bytes");
			}
		} else if (path.endsWith("/dlFileSetBinTry.php")) {
			// Big-endian: the file count, then per file its size (-1 when missing) and its bytes.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			StringBuilder what = new StringBuilder();
			int count = 0;
			while (params.containsKey("f" + count)) {
				count++;
			}
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				byte[] data = read(params.get("f" + i));
				out.writeInt(data == null ? -1 : data.length);
				if (data != null) {
					out.write(data);
				}
				what.append(i == 0 ? "" : ", ").append(data == null ? "missing" : data.length + " bytes");
			}
			Servers.send(exchange, 200, "application/octet-stream", bytes.toByteArray(), count + " files: " + what);
		} else {
			// Any other path is a file of the data folder, e.g. the forced update's APK.
			byte[] data = read(path.substring(1));
			if (data == null) {
				Servers.sendText(exchange, 404, "not found");
			} else {
				Servers.send(exchange, 200, "application/octet-stream", data, data.length + " bytes");
			}
		}
	}

	/** The file's bytes, an archive folder packed, or null when there is none. */
	static byte[] read(String name) throws IOException {
		String version = PortalGates.setting("version_file");
		if (!version.isEmpty() && name.matches("gumma/celes_android_ver.*\\.txt")) {
			return version.getBytes(StandardCharsets.US_ASCII);
		}
		Path file = ROOT.resolve(name).normalize();
		if (!file.startsWith(ROOT)) {
			return null;
		}
		if (Files.isRegularFile(file)) {
			return Files.readAllBytes(file);
		}
		if (Files.isDirectory(file) && (name.endsWith(".jar") || name.endsWith(".zip"))) {
			return pack(file);
		}
		return null;
	}

	/**
	 * The folder's files as a zip of STORED entries (sizes and CRC in each local header, no data
	 * descriptor, no folder entries), in name order and with the files' times, so each request gets the
	 * same bytes.
	 */
	static byte[] pack(Path folder) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path file : files) {
				byte[] data = Files.readAllBytes(file);
				CRC32 crc = new CRC32();
				crc.update(data);
				ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace('\\', '/'));
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCompressedSize(data.length);
				entry.setCrc(crc.getValue());
				entry.setTime(Files.getLastModifiedTime(file).toMillis());
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
