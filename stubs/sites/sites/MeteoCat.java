/*
 * Stand-in for www.meteo.cat: the radar's dates JSON and its 256x256 tiles,
 * the two satellite images and the three forecast pages, all built from the clock on each request.
 */
package sites;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class MeteoCat implements SitesServer.Site {

	private static final Pattern TILE = Pattern.compile("/servmet/radar/animacio/tiles/radar/(\\d{4}/\\d{2}/\\d{2}/\\d{2}/\\d{2})/07/000/000/06([345])/000/000/0(79|80)\\.png");
	private static final Pattern PRED = Pattern.compile("/servmet/prediccio/ctermini/cat/(index|d1|d2)\\.html");
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static final TimeZone MADRID = TimeZone.getTimeZone("Europe/Madrid");
	/** Radar echo colours, weak to strong. */
	private static final Color[] ECO = { new Color(0, 160, 255), new Color(0, 200, 0), new Color(255, 230, 0), new Color(255, 140, 0), new Color(220, 0, 0) };
	/** Where the forecast map puts its symbols: "lon, lat" inland, at sea, and for the wind. */
	private static final String[] TERRA = { "0.62, 41.62", "0.90, 42.17", "0.80, 42.70", "1.93, 42.43", "2.82, 41.98", "2.25, 41.93", "1.83, 41.73", "2.17, 41.45", "1.25, 41.15", "0.52, 40.81" };
	private static final String[] MAR = { "3.40, 42.15", "2.70, 41.35", "1.70, 40.95", "0.95, 40.55" };
	private static final String[] VENT = { "3.10, 42.35", "2.45, 41.20", "1.45, 41.45", "0.45, 41.35", "1.35, 42.60", "0.75, 40.70" };
	private static final int[] CEL = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 };
	private static final String[] VELOCITAT = { "var", "1", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" };
	private static final String[] TIPUS = { "tn", "tx", "tg" };
	private static final String[][] TEXT = {
		{ "Cel serè o poc ennuvolat a tot el país.", "Cel mig ennuvolat amb intervals de núvols alts.", "Cel molt ennuvolat al Pirineu i variable a la resta.", "Cel cobert al litoral amb clarianes a la tarda." },
		{ "No s'esperen precipitacions.", "Xàfecs dispersos a la tarda al Pirineu i Prepirineu.", "Plugims febles al litoral durant la matinada.", "Ruixats moderats, localment amb tempesta." },
		{ "Temperatures sense canvis.", "Temperatures en lleuger ascens.", "Temperatures en descens, més acusat a l'interior.", "Màximes en ascens i mínimes sense canvis." },
		{ "Bona en general.", "Regular per boira matinal a la Depressió Central.", "Bona, regular en zones de precipitació.", "Bona, amb calitja a la tarda." },
		{ "Fluix i de direcció variable.", "Del sud i sud-oest fluix a moderat al litoral.", "Mestral moderat al sud del país.", "Tramuntana moderada a l'Empordà amb cops forts." } };

	@Override
	public void handle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		long now = System.currentTimeMillis();
		Matcher m;
		if (path.equals("/servmet/radar/animacio/datesRadarWeb.json")) {
			// GET or POST alike; newest radar time = now floored to 6 min, minus 6 min
			String json = "{\"dataUltimaImatge\":\"" + format("MM/dd/yyyy HH:mm", UTC, now / 360000 * 360000 - 360000)
					+ "\",\"dataSistema\":\"" + format("MM/dd/yyyy HH:mm", UTC, now) + "\"}";
			SitesServer.send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
		} else if ((m = TILE.matcher(path)).matches()) {
			tile(ex, m.group(1), m.group(2).charAt(0) - '3', m.group(3).equals("80") ? 0 : 1);
		} else if (path.equals("/servmet/satelit/graf/TIRC.jpg")) {
			// the app keeps the top-left (w - 400) x (h - 300)
			satelit(ex, 1000, 800, true, now);
		} else if (path.equals("/servmet/satelit/graf/RGB.jpg")) {
			// the app drops the bottom 60 px
			satelit(ex, 800, 660, false, now);
		} else if ((m = PRED.matcher(path)).matches()) {
			SitesServer.html(ex, prediccio(m.group(1).equals("index") ? 0 : m.group(1).charAt(1) - '0', now));
		} else {
			SitesServer.notFound(ex);
		}
	}

	/** One tile of the 3 x 2 mosaic (column 0-2, row 0 = y 080 on top): echoes drifting east, 6 px per frame. */
	private static void tile(HttpExchange ex, String stamp, int col, int row) throws IOException {
		long t = sdf("yyyy/MM/dd/HH/mm", UTC).parse(stamp, new ParsePosition(0)).getTime();
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.translate(-col * 256, -row * 256);
		Random r = new Random(t / 86400000L);
		long frame = t / 360000;
		for (int i = 0; i < 10; i++) {
			// mostly where the app's 1024x768 mosaic shows the tiles (x 128-640, y 0-384 here)
			int cx = (int) ((r.nextInt(700) + frame * 6) % 700), cy = r.nextInt(400), rad = 25 + r.nextInt(60);
			for (int k = 0; k < ECO.length; k++) {
				int rr = rad * (ECO.length - k) / ECO.length;
				g.setColor(ECO[k]);
				g.fillOval(cx - rr, cy - rr * 2 / 3, 2 * rr, rr * 4 / 3);
			}
		}
		g.setTransform(new AffineTransform());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
		g.drawString(format("dd/MM/yyyy HH:mm", UTC, t) + " UTC", 8, 20);
		g.dispose();
		png(ex, img);
	}

	/** A satellite picture of now (15-min step): infrared in greys, or visible colour, clouds drifting east. */
	private static void satelit(HttpExchange ex, int w, int h, boolean ir, long now) throws IOException {
		long t = now / 900000 * 900000;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(ir ? new Color(35, 35, 35) : new Color(25, 55, 110));
		g.fillRect(0, 0, w, h);
		g.setColor(ir ? new Color(70, 70, 70) : new Color(105, 115, 65));
		g.fillOval(-w / 3, -h / 4, w, h * 3 / 4);
		Random r = new Random(t / 86400000L);
		for (int i = 0; i < 14; i++) {
			int cx = (int) ((r.nextInt(w) + t / 900000 * 5) % (w + 200)) - 100, cy = r.nextInt(h), rad = 30 + r.nextInt(90);
			int grey = 150 + r.nextInt(106);
			g.setColor(new Color(grey, grey, grey, ir ? 255 : 190));
			g.fillOval(cx - rad, cy - rad / 2, 2 * rad, rad);
		}
		g.setColor(Color.YELLOW);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString((ir ? "TIRC " : "RGB ") + format("dd/MM/yyyy HH:mm", UTC, t) + " UTC", 16, 40);
		g.dispose();
		png(ex, img);
	}

	/**
	 * The forecast page of today + n: a head script "var indexPred = {...}" with compact JSON, keys in the
	 * order PrediccioActivity cuts them at fixed offsets. The weather is drawn from the date, so it holds all day.
	 */
	private static String prediccio(int n, long now) {
		Calendar c = Calendar.getInstance(MADRID);
		c.setTimeInMillis(now);
		c.add(Calendar.DATE, n);
		String dia = format("dd/MM/yyyy", MADRID, c.getTimeInMillis());
		Random r = new Random(dia.hashCode());
		StringBuilder s = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Predicció</title>\n<script type=\"text/javascript\">\nvar indexPred = {\"dia\":\"")
				.append(dia).append("\",\"mati\":");
		simbols(s, r);
		s.append(",\"tarda\":");
		simbols(s, r);
		String[] clau = { "estatDelCel", "precipitacions", "temperatures", "visibilitat", "vent" };
		s.append(",\"text\":{\"variables\":{");
		for (int i = 0; i < clau.length; i++) {
			s.append(i == 0 ? "" : ",").append('"').append(clau[i]).append("\":\"").append(i == 0 ? dia + ". " : "")
					.append(TEXT[i][r.nextInt(TEXT[i].length)]).append('"');
		}
		return s.append("}}};\n</script></head><body><h1>Predicció ").append(dia).append("</h1></body></html>").toString();
	}

	/** {"simbols":{"tendencies":[…],"estatDelCel":[…],"estatDelMar":[…],"vent":[…]}} */
	private static void simbols(StringBuilder s, Random r) {
		int k = r.nextInt(3);
		s.append("{\"simbols\":{\"tendencies\":[{\"tipus\":\"").append(TIPUS[k]).append("\",\"valor\":").append(r.nextInt(3) - 1)
				.append("},{\"tipus\":\"").append(TIPUS[(k + 1) % 3]).append("\",\"valor\":").append(r.nextInt(3) - 1).append("}],\"estatDelCel\":[");
		for (int i = 0; i < TERRA.length; i++) {
			s.append(i == 0 ? "" : ",").append("{\"codi\":").append(CEL[r.nextInt(CEL.length)]).append(",\"posicio\":\"(").append(TERRA[i]).append(")\"}");
		}
		s.append("],\"estatDelMar\":[");
		for (int i = 0; i < MAR.length; i++) {
			s.append(i == 0 ? "" : ",").append("{\"codi\":").append(50 + r.nextInt(11)).append(",\"posicio\":\"(").append(MAR[i]).append(")\"}");
		}
		s.append("],\"vent\":[");
		for (int i = 0; i < VENT.length; i++) {
			// mostly light winds; Beaufort from the km/h
			String v = VELOCITAT[r.nextInt(r.nextInt(VELOCITAT.length) + 1)];
			int kmh = v.equals("var") ? 3 : Integer.parseInt(v), b = 0;
			for (int limit : new int[] { 1, 6, 12, 20, 29, 39, 50, 62 }) {
				b += kmh >= limit ? 1 : 0;
			}
			s.append(i == 0 ? "" : ",").append("{\"posicio\":\"(").append(VENT[i]).append(")\",\"direccio\":").append(v.equals("var") ? 0 : r.nextInt(8) * 45)
					.append(",\"velocitat\":\"").append(v).append("\",\"beaufort\":\"").append(b).append("\"}");
		}
		s.append("]}}");
	}

	private static SimpleDateFormat sdf(String pattern, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
		f.setTimeZone(zone);
		return f;
	}

	private static String format(String pattern, TimeZone zone, long time) {
		return sdf(pattern, zone).format(time);
	}

	private static void png(HttpExchange ex, BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		SitesServer.send(ex, 200, "image/png", out.toByteArray());
	}
}
