/*
 * Stand-in for www.aemet.es: radar and satellite pages and images, national and
 * regional forecast pages with their maps, the municipality lists and the hourly tables. Every page is
 * built from the current clock and every image is rendered on request; see SitesServer.
 */
package sites;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Aemet implements SitesServer.Site {

	private static final ZoneId MADRID = ZoneId.of("Europe/Madrid");
	private static final Locale ES = Locale.forLanguageTag("es-ES");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
	private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");
	private static final String RADAR = "/imagenes_d/eltiempo/observacion/radar/";
	private static final String SATELITE = "/imagenes_d/eltiempo/observacion/satelite/";
	private static final String MAPAS = "/imagenes_d/eltiempo/prediccion/mapas/";
	private static final String TABLA = "/es/eltiempo/prediccion/municipios/horas/tabla/";
	private static final Pattern IMG_RADAR = Pattern.compile(RADAR + "(\\d{12})_r8([a-z]{2})\\.gif");
	private static final Pattern IMG_SATELITE = Pattern.compile(SATELITE + "(\\d{12})_s9([13])g\\.gif");
	private static final Pattern IMG_MAPA = Pattern.compile(MAPAS + "([a-z]{3})_(\\d{8})_w(\\d\\d)\\.png");
	private static final String W = "1[0-2]|2[0-2]|30";

	/** Regional radars (the "p" of Comunidades). */
	private static final List<String> RADARES = Arrays.asList("ba", "co", "sa", "ss", "za", "vd", "ma", "cc", "va", "mu", "se", "ml", "am", "ca", "pm");
	/** Community codes ("k" of PrediccionAECCAA) and names, in pairs. */
	private static final List<String> COMUNIDADES = Arrays.asList("and", "Andalucía", "arn", "Aragón", "coo", "Canarias",
			"can", "Cantabria", "clm", "Castilla-La Mancha", "cle", "Castilla y León", "cat", "Cataluña", "ceu", "Ceuta",
			"mel", "Melilla", "mad", "Comunidad de Madrid", "nav", "Navarra", "val", "Comunitat Valenciana", "ext", "Extremadura",
			"gal", "Galicia", "bal", "Illes Balears", "rio", "La Rioja", "pva", "País Vasco", "ast", "Asturias", "mur", "Región de Murcia");
	private static final String[] FENOMENOS = { "No se esperan fenómenos significativos.",
			"Rachas muy fuertes de viento en el litoral.", "Tormentas localmente fuertes en el interior." };
	private static final String[] CIELOS_TEXTO = { "Cielos poco nubosos o despejados.",
			"Intervalos nubosos, con chubascos dispersos en el norte.", "Predominio de cielos nubosos con lluvias débiles.",
			"Nubosidad de evolución con tormentas aisladas por la tarde." };
	private static final String[] TEMPERATURAS = { "Temperaturas en ascenso.", "Temperaturas sin cambios.",
			"Temperaturas en ligero descenso." };
	/** Sky labels known by PrediccionXHoras. */
	private static final String[] CIELOS = { "Cielo despejado", "Poco nuboso", "Intervalos nubosos", "Nuboso", "Nubes altas",
			"Muy nuboso", "Intervalos nubosos con lluvia escasa", "Cubierto", "Cubierto con lluvia", "Nuboso con tormenta",
			"Muy nuboso con nieve" };
	private static final String[] VIENTOS = { "Norte", "Nordeste", "Este", "Sudeste", "Sur", "Sudoeste", "Oeste", "Noroeste" };
	/** Towns: INE code (province + town), URL name, name. */
	private static final String[][] MUNICIPIOS = { { "01059", "vitoria-gasteiz", "Vitoria-Gasteiz" },
			{ "02003", "albacete", "Albacete" }, { "03014", "alicante-alacant", "Alicante/Alacant" }, { "03065", "elche-elx", "Elche/Elx" },
			{ "04013", "almeria", "Almería" }, { "05019", "avila", "Ávila" }, { "06015", "badajoz", "Badajoz" },
			{ "07040", "palma", "Palma" }, { "08019", "barcelona", "Barcelona" }, { "08187", "sabadell", "Sabadell" },
			{ "08279", "terrassa", "Terrassa" }, { "09059", "burgos", "Burgos" }, { "10037", "caceres", "Cáceres" },
			{ "11012", "cadiz", "Cádiz" }, { "11020", "jerez-de-la-frontera", "Jerez de la Frontera" },
			{ "12040", "castello-de-la-plana", "Castellón de la Plana/Castelló de la Plana" }, { "13034", "ciudad-real", "Ciudad Real" },
			{ "14021", "cordoba", "Córdoba" }, { "15030", "a-coruna", "A Coruña" }, { "15078", "santiago-de-compostela", "Santiago de Compostela" },
			{ "16078", "cuenca", "Cuenca" }, { "17079", "girona", "Girona" }, { "18087", "granada", "Granada" },
			{ "19130", "guadalajara", "Guadalajara" }, { "20069", "donostia-san-sebastian", "Donostia/San Sebastián" },
			{ "21041", "huelva", "Huelva" }, { "22125", "huesca", "Huesca" }, { "23050", "jaen", "Jaén" }, { "24089", "leon", "León" },
			{ "25120", "lleida", "Lleida" }, { "26089", "logrono", "Logroño" }, { "27028", "lugo", "Lugo" },
			{ "28005", "alcala-de-henares", "Alcalá de Henares" }, { "28079", "madrid", "Madrid" }, { "28092", "mostoles", "Móstoles" },
			{ "29067", "malaga", "Málaga" }, { "29069", "marbella", "Marbella" }, { "30016", "cartagena", "Cartagena" },
			{ "30030", "murcia", "Murcia" }, { "31201", "pamplona-iruna", "Pamplona/Iruña" }, { "32054", "ourense", "Ourense" },
			{ "33024", "gijon", "Gijón" }, { "33044", "oviedo", "Oviedo" }, { "34120", "palencia", "Palencia" },
			{ "35016", "palmas-de-gran-canaria-las", "Las Palmas de Gran Canaria" }, { "36038", "pontevedra", "Pontevedra" },
			{ "36057", "vigo", "Vigo" }, { "37274", "salamanca", "Salamanca" }, { "38038", "santa-cruz-de-tenerife", "Santa Cruz de Tenerife" },
			{ "39075", "santander", "Santander" }, { "40194", "segovia", "Segovia" }, { "41091", "sevilla", "Sevilla" },
			{ "42173", "soria", "Soria" }, { "43148", "tarragona", "Tarragona" }, { "44216", "teruel", "Teruel" },
			{ "45168", "toledo", "Toledo" }, { "46131", "gandia", "Gandia" }, { "46250", "valencia", "Valencia" },
			{ "47186", "valladolid", "Valladolid" }, { "48020", "bilbao", "Bilbao" }, { "49275", "zamora", "Zamora" },
			{ "50297", "zaragoza", "Zaragoza" }, { "51001", "ceuta", "Ceuta" }, { "52001", "melilla", "Melilla" } };

	@Override
	public void handle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		String w = String.valueOf(query.get("w")), p = query.get("p"), k = query.get("k");
		Matcher m;
		if (path.equals("/es/eltiempo/observacion/radar") && w.equals("0")) {
			radar(ex, "pb", "animacion_left50");
		} else if (path.equals("/es/eltiempo/observacion/radar") && w.equals("1") && RADARES.contains(p)) {
			radar(ex, p, "animacion_left60");
		} else if (path.equals("/es/eltiempo/observacion/satelite/visible")) {
			satelite(ex, 12, "_s91g.gif");
		} else if (path.equals("/es/eltiempo/observacion/satelite/infra")) {
			satelite(ex, 14, "_s93g.gif");
		} else if (path.equals("/es/eltiempo/prediccion/espana") && w.matches(W)) {
			prediccion(ex, "mapa_espanha", "esp", "España", w);
		} else if (path.equals("/es/eltiempo/prediccion/comunidades") && w.matches(W) && COMUNIDADES.indexOf(k) % 2 == 0) {
			prediccion(ex, "mapa_ccaa", k, COMUNIDADES.get(COMUNIDADES.indexOf(k) + 1), w);
		} else if (path.equals("/es/eltiempo/prediccion/municipios") && p != null && p.matches("0[1-9]|[1-4]\\d|5[0-2]")) {
			municipios(ex, p);
		} else if (path.startsWith(TABLA)) {
			tabla(ex, path.substring(TABLA.length()));
		} else if ((m = IMG_RADAR.matcher(path)).matches()) {
			SitesServer.image(ex, 480, 480, new Color(200, 235, 200), "Radar " + m.group(2) + " " + local(m.group(1)));
		} else if ((m = IMG_SATELITE.matcher(path)).matches()) {
			SitesServer.image(ex, 600, 450, m.group(2).equals("1") ? Color.LIGHT_GRAY : Color.GRAY, "Satélite " + local(m.group(1)));
		} else if ((m = IMG_MAPA.matcher(path)).matches()) {
			SitesServer.image(ex, 500, 400, new Color(190, 215, 240), m.group(1) + " " + m.group(2) + " w" + m.group(3));
		} else {
			SitesServer.notFound(ex);
		}
	}

	/** The newest frame time: UTC now floored to the step, minus one step. */
	private static ZonedDateTime ultima(int paso) {
		ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
		return t.minusMinutes(t.getMinute() % paso + paso);
	}

	/** A frame stamp (UTC) as local HH:mm. */
	private static String local(String stamp) {
		return LocalDateTime.parse(stamp, STAMP).atZone(ZoneOffset.UTC).withZoneSameInstant(MADRID).format(HORA);
	}

	/** A1/A2: 11 older frames in commented images, the newest as the live image of "imagen23". */
	private static void radar(HttpExchange ex, String p, String clase) throws IOException {
		ZonedDateTime t = ultima(10);
		StringBuilder s = new StringBuilder("<html><head><title>Radar</title></head><body>\n");
		for (int i = 11; i >= 1; i--) {
			s.append("<div id=\"imagen").append(23 - i).append("\" class=\"").append(clase).append("\">\n<!-- <img src=\"")
					.append(RADAR).append(t.minusMinutes(10 * i).format(STAMP)).append("_r8").append(p).append(".gif\" alt=\"\" /> -->\n</div>\n");
		}
		s.append("<div id=\"imagen23\">\n<img src=\"").append(RADAR).append(t.format(STAMP)).append("_r8").append(p)
				.append(".gif\" alt=\"\" />\n</div></body></html>\n");
		SitesServer.html(ex, s.toString());
	}

	/** A4/A5: one image per line, oldest first, the newest one live. */
	private static void satelite(HttpExchange ex, int n, String sufijo) throws IOException {
		ZonedDateTime t = ultima(30);
		StringBuilder s = new StringBuilder("<html><body>\n");
		for (int i = n - 1; i >= 1; i--) {
			s.append("<div class=\"f\"><!-- <img src=\"").append(SATELITE).append(t.minusMinutes(30 * i).format(STAMP)).append(sufijo)
					.append("\" alt=\"\" /> --></div>\n");
		}
		s.append("<div id=\"ultima\"><img src=\"").append(SATELITE).append(t.format(STAMP)).append(sufijo)
				.append("\" alt=\"\" /></div>\n</body></html>\n");
		SitesServer.html(ex, s.toString());
	}

	/** A7/A8: one page with the map of w and the text of its day (today + first digit of w - 1). */
	private static void prediccion(HttpExchange ex, String id, String zona, String nombre, String w) throws IOException {
		ZonedDateTime ahora = ZonedDateTime.now(MADRID);
		LocalDate fecha = ahora.toLocalDate().plusDays(w.charAt(0) - '1');
		// The texts are picked from fixed lists by day of year and zone letters, so they change
		// daily but are not forecasts as on the AEMET site.
		int n = fecha.getDayOfYear() + zona.charAt(0) + zona.charAt(2);
		SitesServer.html(ex, "<html><head><meta charset=\"utf-8\"><title>Predicción</title></head><body>\n<div id=\"" + id
				+ "\"><img src=\"" + MAPAS + zona + "_" + fecha.format(DateTimeFormatter.BASIC_ISO_DATE) + "_w" + w + ".png\" alt=\"mapa\"></div>\n"
				+ "<h3>Fenómenos significativos</h3><div class=\"texto_normal\"><p>" + FENOMENOS[n % FENOMENOS.length] + "</p></div>\n"
				+ "<h3>Predicción para " + nombre + ", " + fecha.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM 'de' yyyy", ES))
				+ "</h3><div class=\"texto_normal\"><p>" + CIELOS_TEXTO[n % CIELOS_TEXTO.length] + "</p><p>" + TEMPERATURAS[n % TEMPERATURAS.length]
				+ "</p><p>Elaborada el " + ahora.format(DateTimeFormatter.ofPattern("dd/MM/yyyy 'a las' HH:00", ES))
				+ " hora oficial.</p></div>\n</body></html>\n");
	}

	private static String valor(String[] municipio) {
		return municipio[1] + "-id" + municipio[0];
	}

	/** A10: the towns of province p. */
	private static void municipios(HttpExchange ex, String p) throws IOException {
		StringBuilder s = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n<select id=\"localidades_selector\">\n"
				+ "<option value=\"\">Selecciona un municipio</option>\n");
		// Only the few towns in MUNICIPIOS are listed, while the AEMET site lists every
		// municipality of the province.
		for (String[] m : MUNICIPIOS) {
			if (m[0].startsWith(p)) s.append("<option value=\"").append(valor(m)).append("\">").append(m[2]).append("</option>\n");
		}
		SitesServer.html(ex, s.append("</select></body></html>\n").toString());
	}

	/** A11: hourly rows from the current hour to the end of tomorrow, values from the town code and hour. */
	private static void tabla(HttpExchange ex, String valor) throws IOException {
		String[] municipio = null;
		for (String[] m : MUNICIPIOS) if (valor(m).equals(valor)) municipio = m;
		if (municipio == null) {
			SitesServer.notFound(ex);
			return;
		}
		int codigo = Integer.parseInt(municipio[0]) % 97; // a seed that differs between towns
		ZonedDateTime ahora = ZonedDateTime.now(MADRID);
		StringBuilder s = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + municipio[2] + "</title></head><body>\n<table>\n");
		for (int d = 0; d < 2; d++) {
			LocalDate fecha = ahora.toLocalDate().plusDays(d);
			int desde = d == 0 ? ahora.getHour() : 0, k = codigo + fecha.getDayOfYear();
			for (int h = desde; h < 24; h++) {
				String cielo = CIELOS[(k + h / 4) % CIELOS.length];
				// All values come from formulas on town code, day and hour rather than from a real
				// forecast.
				int temp = 5 + codigo % 15 + (int) Math.round(6 * Math.sin((h - 9) * Math.PI / 12)), vel = 5 + (k * 3 + h) % 25;
				s.append("<tr class=\"fila_hora cabecera_niv2\">\n");
				if (h == desde) {
					s.append("<th rowspan=\"").append(24 - desde).append("\">").append(fecha.format(DateTimeFormatter.ofPattern("EEEE d", ES))).append("</th>\n");
				}
				s.append("<td>").append(String.format("%02d", h)).append("</td>\n<td>\n<img title=\"").append(cielo).append("\" alt=\"\"></td>\n<td>")
						.append(temp).append("</td><td>").append(temp - vel / 10).append("</td>\n<td>\n<div>\n<img title=\"")
						.append(VIENTOS[(k + h / 6) % 8]).append("\" alt=\"\"></div><div>").append(vel).append("</div></td>\n<td>").append(vel + 10 + h % 7)
						.append("</td><td>").append(cielo.contains("lluvia") ? 1 + (k + h) % 4 : 0).append("</td><td>").append(cielo.contains("nieve") ? 1 + h % 3 : 0)
						.append("</td><td>").append(40 + (k * 7 + h * 3) % 55).append("</td>");
				if (h == desde || h % 6 == 0) {
					String periodo = String.format(" (%02d-%02d)", h / 6 * 6, h / 6 * 6 + 6);
					s.append("<td>").append(cielo.contains("lluvia") ? 60 + k % 30 : (k + h) % 20).append('%').append(periodo).append("</td><td>")
							.append(cielo.contains("nieve") ? 50 : 0).append('%').append(periodo).append("</td><td>")
							.append(cielo.contains("tormenta") ? 40 : 0).append('%').append(periodo).append("</td>");
				}
				s.append("\n</tr>\n");
			}
		}
		SitesServer.html(ex, s.append("</table></body></html>\n").toString());
	}
}
