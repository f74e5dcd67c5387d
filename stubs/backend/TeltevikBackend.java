/*
 * Stand-in for the Teltevik servers (baseApiUrl http://api.teltevik.example/v1/ in the bundled
 * res/raw/teltevik_config): GET configuration and keywords (with ETag / If-None-Match -> 304), GET
 * icons/<id>.png (a placeholder square in a colour of its own), and POST analytics (batches kept
 * in memory, in ANALYTICS_BATCHES). The configuration and keywords it serves are the bundled ones
 * with the minor version raised by one, so a sync always finds a newer version.
 */
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

public class TeltevikBackend {

	private static final String PATH = "/v1/";
	private static final String BUNDLED_JSON_DIR = "src/main/res/raw/";
	private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"(\\d+)\\.(\\d+)\"");
	private static final Pattern ICON = Pattern.compile("icons/(\\d+)\\.png");

	/** The bodies of the analytics batches received, oldest first. */
	public static final List<String> ANALYTICS_BATCHES = new CopyOnWriteArrayList<String>();

	static void register(Backend backend) {
		backend.handle(PATH, exchange -> {
			try {
				String name = exchange.getRequestURI().getPath().substring(PATH.length());
				Matcher icon = ICON.matcher(name);
				if (name.equals("configuration") || name.equals("keywords")) {
					serveJson(exchange, "configuration".equals(name) ? "teltevik_config.json" : "teltevik_keywords.json");
				} else if (icon.matches()) {
					send(exchange, 200, "image/png", iconPng(Integer.parseInt(icon.group(1))));
				} else if (name.equals("analytics") && "POST".equals(exchange.getRequestMethod())) {
					ANALYTICS_BATCHES.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 404, "text/plain", new byte[0]);
				}
			} finally {
				exchange.close();
			}
		});
	}

	private static void serveJson(HttpExchange exchange, String bundledFile) throws IOException {
		String json = new String(Files.readAllBytes(Paths.get(BUNDLED_JSON_DIR, bundledFile)), StandardCharsets.UTF_8);
		Matcher version = VERSION.matcher(json);
		if (!version.find()) {
			send(exchange, 500, "text/plain", new byte[0]);
			return;
		}
		String served = version.group(1) + "." + (Integer.parseInt(version.group(2)) + 1);
		json = json.substring(0, version.start()) + "\"version\": \"" + served + "\"" + json.substring(version.end());
		String etag = "\"" + bundledFile + "-" + served + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			exchange.sendResponseHeaders(304, -1);
		} else {
			send(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static byte[] iconPng(int id) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id * 0.137f) % 1f, 0.6f, 0.9f);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
	}
}
