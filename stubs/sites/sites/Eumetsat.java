/*
 * Stand-in for oiswww.eumetsat.org: the four index pages (7 array_nom_imagen lines newest first, then
 * 7 <option> dates, 15 minutes apart, from the clock) and the images under each page's IMAGESDisplay/
 * directory, rendered on request with the stamp from their name; see SitesServer.
 */
package sites;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Eumetsat implements SitesServer.Site {

	/** Index page paths; each page's images live under its directory + "IMAGESDisplay/". */
	private static final String[] PAGINAS = {"/IPPS/html/MSG/PRODUCTS/MPE/WESTERNEUROPE/",
			"/IPPS/html/MSG/RGB/EVIEW/SEGMENT5/index.htm", "/IPPS/html/MSG/RGB/NATURALCOLOR/WESTERNEUROPE/index.htm",
			"/IPPS/html/MSG/IMAGERY/IR108/BW/WESTERNEUROPE/index.htm"};
	private static final Color[] COLORES = {new Color(170, 210, 250), new Color(210, 230, 200), new Color(200, 220, 170),
			new Color(200, 200, 200)};
	private static final Pattern IMAGEN = Pattern.compile("IMAGESDisplay/W/(\\d{12})\\.png");
	private static final DateTimeFormatter NOMBRE = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
	private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm");

	@Override
	public void handle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		for (int p = 0; p < PAGINAS.length; p++) {
			String dir = PAGINAS[p].substring(0, PAGINAS[p].lastIndexOf('/') + 1);
			if (path.equals(PAGINAS[p])) {
				SitesServer.html(ex, pagina());
				return;
			}
			Matcher m;
			// Any twelve-digit stamp gets an image, even one ahead of the clock, which the real
			// site cannot have yet.
			if (path.startsWith(dir) && (m = IMAGEN.matcher(path.substring(dir.length()))).matches()) {
				SitesServer.image(ex, 800, 600, COLORES[p], LocalDateTime.parse(m.group(1), NOMBRE).format(FECHA) + " UTC");
				return;
			}
		}
		SitesServer.notFound(ex);
	}

	private static String pagina() {
		LocalDateTime ahora = LocalDateTime.now(ZoneOffset.UTC);
		LocalDateTime t = ahora.truncatedTo(ChronoUnit.HOURS).plusMinutes(ahora.getMinute() / 15 * 15 - 15);
		StringBuilder imagenes = new StringBuilder();
		StringBuilder fechas = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			LocalDateTime f = t.minusMinutes(15 * i);
			imagenes.append("array_nom_imagen[").append(i).append("]=\"W/").append(f.format(NOMBRE)).append(".png\";\n");
			fechas.append("<option value=\"").append(i).append("\">").append(f.format(FECHA)).append(" UTC</option>\n");
		}
		return "<html><head><script type=\"text/javascript\">\n" + imagenes + "</script></head><body><select name=\"fechas\">\n"
				+ fechas + "</select></body></html>\n";
	}
}
