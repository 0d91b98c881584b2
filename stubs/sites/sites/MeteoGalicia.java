/*
 * Stand-in for www.meteogalicia.es (images only): the radar (PPI, TOPS, TYPE, INTENSITY) and satellite
 * (ColorHRV, ColorIR87, WVAtlantico) images whose URLs the app builds from the device clock. Any
 * matching stamp is rendered on request with its time drawn on it; see SitesServer.
 */
package sites;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MeteoGalicia implements SitesServer.Site {

	private static final Pattern RADAR = Pattern.compile("/datosred/radar/\\d{4}/\\d{2}/\\d{2}/(PPI|TOPS|TYPE|INTENSITY)/"
			+ "(\\d{4})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})_(PPI|TOP|TYPE|INTENSITY)\\.png");
	private static final Pattern SATELITE = Pattern.compile("/datosred/satelite/ULTIMOS_30_DIAS/IMAGENES/Monthly/Day(?:%20| )(\\d{2})"
			+ "/webexterna_(ColorHRV|ColorIR87|WVAtlantico)_(?:%5B|\\[)(\\d{2})-00(?:%5D|\\])\\.jpg");

	@Override
	public void handle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		Matcher m = RADAR.matcher(path);
		// Any stamp renders, even a future one the real site cannot have yet.
		if (m.matches()) {
			Color color = m.group(1).equals("PPI") ? new Color(150, 200, 255) : m.group(1).equals("TOPS")
					? new Color(200, 170, 255) : m.group(1).equals("TYPE") ? new Color(160, 230, 160) : new Color(255, 200, 140);
			SitesServer.image(ex, 400, 400, color, m.group(4) + "/" + m.group(3) + "/" + m.group(2) + " " + m.group(5) + ":" + m.group(6));
			return;
		}
		m = SATELITE.matcher(path);
		if (m.matches()) {
			Color color = m.group(2).equals("ColorHRV") ? new Color(220, 220, 220) : m.group(2).equals("ColorIR87")
					? new Color(190, 190, 210) : new Color(170, 200, 230);
			SitesServer.image(ex, 400, 400, color, "día " + m.group(1) + " " + m.group(3) + ":00");
			return;
		}
		SitesServer.notFound(ex);
	}
}
