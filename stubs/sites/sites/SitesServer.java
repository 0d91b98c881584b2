/*
 * Stand-in for the weather web sites that the app reads (AEMET, MeteoCat, MeteoGalicia, Euskalmet,
 * EUMETSAT): one small HTTP server, bound to the address that stubs/hosts gives the sites' host
 * names, on port 80. It dispatches on the Host header to one handler class per site. Pages are
 * built from the current clock and images are rendered on request; nothing is stored.
 */
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class SitesServer {

	/** One weather site: answers the requests sent to its host name. */
	public interface Site {
		void handle(HttpExchange ex, String path, Map<String, String> query) throws IOException;
	}

	private static final Map<String, Site> SITES = new HashMap<String, Site>();
	private static HttpServer server;

	static {
		System.setProperty("java.awt.headless", "true");
		SITES.put("www.aemet.es", new Aemet());
		SITES.put("www.meteo.cat", new MeteoCat());
		SITES.put("www.meteogalicia.es", new MeteoGalicia());
		SITES.put("www.euskalmet.euskadi.net", new Euskalmet());
		SITES.put("oiswww.eumetsat.org", new Eumetsat());
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.aemet.es"), 80), 200);
		} catch (BindException e) {
			return; // already served in this JVM, from another Robolectric sandbox's copy of this class
		}
		server.createContext("/", SitesServer::dispatch);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "sites");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":80$", "");
			Site site = SITES.get(host);
			if (site == null) {
				send(ex, 404, "text/plain", "no such site".getBytes(StandardCharsets.UTF_8));
			} else {
				site.handle(ex, ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return q;
	}

	public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void html(HttpExchange ex, String page) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	public static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** A plain image of the given size and colour with a label (a frame's time, say) drawn on it. */
	public static void image(HttpExchange ex, int width, int height, Color color, String label) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 12)));
		g.drawString(label, 10, height / 2);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}
}
