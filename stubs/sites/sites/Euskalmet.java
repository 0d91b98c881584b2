/*
 * Stand-in for www.euskalmet.euskadi.net: the radar images K01/K02/K70 for any stamp the app builds,
 * today's forecast page (map markup HTML-escaped inside <div id="mapa">, text in id="phome") and the
 * map and symbol images that markup names. Built from the clock and rendered on request; see SitesServer.
 * The radar images are 400 px square, below the host screen's map view (414 px high), so that PPI's whole-number
 * scale is 1 and its crop runs rather than failing on a scale of 0.
 */
package sites;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Euskalmet implements SitesServer.Site {

	private static final String HOST = "http://www.euskalmet.euskadi.net";
	private static final String MAPA = "/appcont/meteorologia/images/oceano/mapaweb.jpg";
	private static final String SIMBOLOS = "/appcont/meteorologia/meteodat/images/";
	private static final Pattern RADAR = Pattern.compile("/meteorologia/meteorologia_dat/meteodat/datos/kapildui/"
			+ "K(01|02|70)\\d{2}(\\d{2})(\\d{2})(\\d{2})(\\d{2})\\.png");
	private static final Pattern SIMBOLO = Pattern.compile(SIMBOLOS + "(\\d{2})\\.png");
	/** Symbol positions on the map (top, left in cm) and the sky symbols and texts used by day. */
	private static final double[][] LUGARES = {{1.3, 7.0}, {2.8, 0.4}, {2.2, 4.8}, {5.0, 2.6}, {4.4, 8.4}, {8.3, 4.4}};
	private static final String[] CIELOS = {"01", "02", "03", "04", "02", "05"};
	private static final String[] TEXTOS = {"cielos poco nubosos y temperaturas en ascenso.",
			"nubes y claros; por la tarde algún chubasco en el interior.",
			"cielos cubiertos con lluvias débiles en la costa.",
			"intervalos nubosos y viento del sur moderado."};

	@Override
	public void handle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		Matcher m = RADAR.matcher(path);
		// Every stamp the pattern accepts is rendered, future ones too, whereas the real site can
		// only serve radar frames already taken.
		if (m.matches()) {
			Color color = m.group(1).equals("01") ? new Color(150, 200, 255) : m.group(1).equals("02")
					? new Color(160, 230, 160) : new Color(255, 200, 140);
			SitesServer.image(ex, 400, 400, color, m.group(3) + "/" + m.group(2) + " " + m.group(4) + ":" + m.group(5));
		} else if (path.equals("/s07-5853x/es/meteorologia/pronos.apl") && "0".equals(query.get("dd"))) {
			SitesServer.html(ex, prediccion(LocalDate.now(ZoneId.of("Europe/Madrid"))));
		} else if (path.equals(MAPA)) {
			SitesServer.image(ex, 437, 436, new Color(200, 225, 245), "Euskadi");
		} else if ((m = SIMBOLO.matcher(path)).matches()) {
			SitesServer.image(ex, 52, 52, new Color(255, 230, 120), m.group(1));
		} else {
			SitesServer.notFound(ex);
		}
	}

	private static String prediccion(LocalDate hoy) {
		StringBuilder mapa = new StringBuilder("<img src=\"" + HOST + MAPA + "\" alt=\"Mapa\" width=\"437\" height=\"436\" />");
		for (int i = 0; i < LUGARES.length; i++) {
			mapa.append("<div style=\"position:absolute;top:").append(LUGARES[i][0]).append("cm;left:").append(LUGARES[i][1])
					.append("cm;\"><img src=\"").append(HOST).append(SIMBOLOS)
					.append(CIELOS[(hoy.getDayOfYear() + i) % CIELOS.length]).append(".png\" width=\"52\" height=\"52\" /></div>");
		}
		String escapado = mapa.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<html><head><meta charset=\"utf-8\"></head><body>\n<div id=\"mapa\">" + escapado + "</div>\n"
				+ "<div id=\"phome\"><p>" + hoy.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + ": "
				+ TEXTOS[hoy.getDayOfYear() % TEXTOS.length] + "</p></div>\n</body></html>";
	}
}
