/*
 * Holds one hourly forecast entry as plain strings and turns text descriptions of sky state and
 * wind direction into Android drawable resource ids. The constants alias `R.drawable` ids, and
 * many names share one drawable, so several descriptions end up with the same image. `buscarIcono`
 * chooses between a daytime and a night mapping from an hour string, and `buscarIconoViento` maps
 * compass names. Neither lookup reads the instance fields; it works only on its arguments. The
 * fields are filled through the full constructor or through the setters, and are read back through
 * the getters and `toString`.
 */
package com.solnetix.meteoradares.radares.aemet.municipios;

import com.solnetix.meteoradares.R;

/**
 * The icon lookups are instance methods but depend on no instance field. Any instance gives the
 * same result for the same arguments, even one built with the no-arg constructor.
 */
public class PrediccionXHoras {

	/**
	 * Each constant is a drawable resource id, and distinct names often resolve to the same image.
	 * For example, all four `CUBIERTO_CON_LLUVIA` variants point to `nubarrones_lluvia`, so an
	 * `_N` suffix does not always mean a separate night picture. Changing one drawable here
	 * changes every description mapped to it.
	 */
	public static final int CIELO_DESPEJADO = R.drawable.sol;
	public static final int CIELO_DESPEJADO_N = R.drawable.luna;
	public static final int CUBIERTO = R.drawable.nubarrones;
	public static final int CUBIERTO_CON_LLUVIA = R.drawable.nubarrones_lluvia;
	public static final int CUBIERTO_CON_LLUVIA_ESCASA = R.drawable.nubarrones_lluvia;
	public static final int CUBIERTO_CON_LLUVIA_ESCASA_N = R.drawable.nubarrones_lluvia;
	public static final int CUBIERTO_CON_LLUVIA_N = R.drawable.nubarrones_lluvia;
	public static final int CUBIERTO_CON_NIEVE = R.drawable.nubarrones_nieve;
	public static final int CUBIERTO_CON_NIEVE_ESCASA = R.drawable.nubarrones_nieve;
	public static final int CUBIERTO_CON_NIEVE_ESCASA_N = R.drawable.nubarrones_nieve;
	public static final int CUBIERTO_CON_NIEVE_N = R.drawable.nubarrones_nieve;
	public static final int CUBIERTO_CON_TORMENTA = R.drawable.tormenta;
	public static final int CUBIERTO_CON_TORMENTA_N = R.drawable.tormenta;
	public static final int CUBIERTO_CON_TORMENTA_Y_LLUVIA_ESCASA = R.drawable.tormenta;
	public static final int CUBIERTO_CON_TORMENTA_Y_LLUVIA_ESCASA_N = R.drawable.tormenta;
	public static final int CUBIERTO_N = R.drawable.nubarrones;
	/**
	 * Wind-direction drawables returned by `buscarIconoViento`, one per compass point of the eight
	 * it recognizes.
	 */
	public static final int ICONO_ESTE = R.drawable.viento_este;
	public static final int ICONO_NORDESTE = R.drawable.viento_nordeste;
	public static final int ICONO_NOROESTE = R.drawable.viento_noroeste;
	public static final int ICONO_NORTE = R.drawable.viento_norte;
	public static final int ICONO_OESTE = R.drawable.viento_oeste;
	public static final int ICONO_SUD = R.drawable.viento_sud;
	public static final int ICONO_SUDESTE = R.drawable.viento_sudeste;
	public static final int ICONO_SUDOESTE = R.drawable.viento_sudoeste;
	public static final int INTERVALOS_NUBOSOS = R.drawable.intervalos_nubosos;
	public static final int INTERVALOS_NUBOSOS_CON_LLUVIA = R.drawable.poco_nuboso_lluvia;
	public static final int INTERVALOS_NUBOSOS_CON_LLUVIA_ESCASA = R.drawable.poco_nuboso_lluvia;
	public static final int INTERVALOS_NUBOSOS_CON_LLUVIA_ESCASA_N = R.drawable.poco_nuboso_lluvia_n;
	public static final int INTERVALOS_NUBOSOS_CON_LLUVIA_N = R.drawable.poco_nuboso_lluvia_n;
	public static final int INTERVALOS_NUBOSOS_CON_NIEVE = R.drawable.intervalos_nubosos_con_nieve;
	public static final int INTERVALOS_NUBOSOS_CON_NIEVE_ESCASA = R.drawable.intervalos_nubosos_con_nieve;
	public static final int INTERVALOS_NUBOSOS_CON_NIEVE_ESCASA_N = R.drawable.intervalos_nubosos_con_nieve_n;
	public static final int INTERVALOS_NUBOSOS_CON_NIEVE_N = R.drawable.intervalos_nubosos_con_nieve_n;
	public static final int INTERVALOS_NUBOSOS_CON_TORMENTA = R.drawable.tormenta_sol;
	public static final int INTERVALOS_NUBOSOS_CON_TORMENTA_N = R.drawable.tormenta_sol;
	public static final int INTERVALOS_NUBOSOS_CON_TORMENTA_Y_LLUVIA_ESCASA = R.drawable.tormenta_sol;
	public static final int INTERVALOS_NUBOSOS_CON_TORMENTA_Y_LLUVIA_ESCASA_N = R.drawable.tormenta_luna;
	public static final int INTERVALOS_NUBOSOS_N = R.drawable.intervalos_nubosos_n;
	public static final int MUY_NUBOSO = R.drawable.nubes;
	public static final int MUY_NUBOSO_CON_LLUVIA = R.drawable.nubes_lluvia;
	public static final int MUY_NUBOSO_CON_LLUVIA_ESCASA = R.drawable.nubes_lluvia;
	public static final int MUY_NUBOSO_CON_LLUVIA_ESCASA_N = R.drawable.nubes_lluvia;
	public static final int MUY_NUBOSO_CON_LLUVIA_N = R.drawable.nubes_lluvia;
	public static final int MUY_NUBOSO_CON_NIEVE = R.drawable.nuboso_con_nieve;
	public static final int MUY_NUBOSO_CON_NIEVE_ESCASA = R.drawable.nuboso_con_nieve;
	public static final int MUY_NUBOSO_CON_NIEVE_ESCASA_N = R.drawable.nuboso_con_nieve;
	public static final int MUY_NUBOSO_CON_NIEVE_N = R.drawable.nuboso_con_nieve;
	public static final int MUY_NUBOSO_CON_TORMENTA = R.drawable.tormenta_escasa;
	public static final int MUY_NUBOSO_CON_TORMENTA_N = R.drawable.tormenta_escasa;
	public static final int MUY_NUBOSO_CON_TORMENTA_Y_LLUVIA_ESCASA = R.drawable.tormenta_escasa;
	public static final int MUY_NUBOSO_CON_TORMENTA_Y_LLUVIA_ESCASA_N = R.drawable.tormenta_escasa;
	public static final int MUY_NUBOSO_N = R.drawable.nubes;
	public static final int NUBES_ALTAS = R.drawable.poco_nuboso;
	public static final int NUBES_ALTAS_N = R.drawable.poco_nuboso_n;
	public static final int NUBOSO = R.drawable.nuboso;
	public static final int NUBOSO_CON_LLUVIA = R.drawable.poco_nuboso_lluvia;
	public static final int NUBOSO_CON_LLUVIA_ESCASA = R.drawable.poco_nuboso_lluvia;
	public static final int NUBOSO_CON_LLUVIA_ESCASA_N = R.drawable.poco_nuboso_lluvia_n;
	public static final int NUBOSO_CON_LLUVIA_N = R.drawable.poco_nuboso_lluvia;
	public static final int NUBOSO_CON_NIEVE = R.drawable.intervalos_nubosos_con_nieve;
	public static final int NUBOSO_CON_NIEVE_ESCASA = R.drawable.intervalos_nubosos_con_nieve;
	public static final int NUBOSO_CON_NIEVE_ESCASA_N = R.drawable.intervalos_nubosos_con_nieve_n;
	public static final int NUBOSO_CON_NIEVE_N = R.drawable.intervalos_nubosos_con_nieve_n;
	public static final int NUBOSO_CON_TORMENTA = R.drawable.tormenta_sol;
	public static final int NUBOSO_CON_TORMENTA_N = R.drawable.tormenta_luna;
	public static final int NUBOSO_CON_TORMENTA_Y_LLUVIA_ESCASA = R.drawable.tormenta_sol;
	public static final int NUBOSO_CON_TORMENTA_Y_LLUVIA_ESCASA_N = R.drawable.tormenta_luna;
	public static final int NUBOSO_N = R.drawable.nuboso_n;
	public static final int POCO_NUBOSO = R.drawable.poco_nuboso;
	public static final int POCO_NUBOSO_N = R.drawable.poco_nuboso_n;
	/**
	 * Every field is kept exactly as the caller supplied it, with no parsing or validation. The
	 * no-arg constructor leaves all of them null.
	 */
	private String fecha;
	private String hora;
	private String cielo;
	private String temperatura;
	private String sens_termica;
	private String viento;
	private String viento_valor;
	private String racha;
	private String precipitacion;
	private String nieve;
	private String humedad;
	private String prob_precipitacion;
	private String prob_nieve;
	private String prob_tormenta;

	/**
	 * Leaves every field null; the caller is expected to fill them through the setters before
	 * reading them.
	 */
	public PrediccionXHoras() {

	}

	/**
	 * Takes fourteen consecutive `String` parameters, so passing two of them in swapped order
	 * still compiles and silently stores values in the wrong fields. The order here matches the
	 * field declarations and the `toString` output.
	 */
	public PrediccionXHoras(String fecha, String hora, String cielo,
			String temperatura, String sens_termica, String viento,
			String viento_valor, String racha, String precipitacion,
			String nieve, String humedad, String prob_precipitacion,
			String prob_nieve, String prob_tormenta) {
		super();
		this.fecha = fecha;
		this.hora = hora;
		this.cielo = cielo;
		this.temperatura = temperatura;
		this.sens_termica = sens_termica;
		this.viento = viento;
		this.viento_valor = viento_valor;
		this.racha = racha;
		this.precipitacion = precipitacion;
		this.nieve = nieve;
		this.humedad = humedad;
		this.prob_precipitacion = prob_precipitacion;
		this.prob_nieve = prob_nieve;
		this.prob_tormenta = prob_tormenta;
	}

	public String getVientoValor() { return viento_valor; }
	public void setVientoValor(String viento_valor) { this.viento_valor = viento_valor; }

	public String getFecha() { return fecha; }
	public void setFecha(String fecha) { this.fecha = fecha; }

	public String getHora() { return hora; }
	public void setHora(String hora) { this.hora = hora;	}

	public String getCielo() { return cielo; }
	public void setCielo(String cielo) { this.cielo = cielo;	}

	public String getTemperatura() { return temperatura; }
	public void setTemperatura(String temperatura) { this.temperatura = temperatura; }

	public String getSens_termica() { return sens_termica; }
	public void setSens_termica(String sens_termica) { this.sens_termica = sens_termica; }

	public String getViento() { return viento; }
	public void setViento(String viento) { this.viento = viento; }

	public String getRacha() { return racha; }
	public void setRacha(String racha) { this.racha = racha; }

	public String getPrecipitacion() { return precipitacion; }
	public void setPrecipitacion(String precipitacion) { this.precipitacion = precipitacion; }

	public String getNieve() { return nieve; }
	public void setNieve(String nieve) { this.nieve = nieve; }

	public String getHumedad() { return humedad; }
	public void setHumedad(String humedad) { this.humedad = humedad; }

	public String getProb_precipitacion() { return prob_precipitacion; }
	public void setProb_precipitacion(String prob_precipitacion) { this.prob_precipitacion = prob_precipitacion; }

	public String getProb_nieve() { return prob_nieve; }
	public void setProb_nieve(String prob_nieve) { this.prob_nieve = prob_nieve; }

	public String getProb_tormenta() { return prob_tormenta; }
	public void setProb_tormenta(String prob_tormenta) { this.prob_tormenta = prob_tormenta; }

	@Override
	public String toString() {
		// Builds one `label: value` line per field, in constructor order, each ending in a
		// newline. A null field prints as the text "null" because of string concatenation. The two
		// temperature lines add a unit suffix after the value.
		StringBuffer sb = new StringBuffer();
		sb.append("Fecha: " + this.fecha + "\n");
		sb.append("Hora: " + this.hora + "\n");
		sb.append("Cielo: " + this.cielo + "\n");
		sb.append("Temperatura: " + this.temperatura + "∫C\n");
		sb.append("Sens termica: " + this.sens_termica + "∫C\n");
		sb.append("Viento: " + this.viento + "\n");
		sb.append("Viento valor: " + this.viento_valor + "\n");
		sb.append("Racha max: " + this.racha +"\n");
		sb.append("Precipitacion: " + this.precipitacion + "\n");
		sb.append("Nieve: " + this.nieve + "\n");
		sb.append("Humedad: " + this.humedad + "\n");
		sb.append("Prob. Precipitacion: " + this.prob_precipitacion + "\n");
		sb.append("Prob. Nieve: " + this.prob_nieve + "\n");
		sb.append("Prob. Tormenta: " + this.prob_tormenta + "\n");
		return sb.toString();
	}

	/**
	 * Matches the whole string exactly and case-sensitively against eight Spanish compass names;
	 * for example, "Sur" gives `ICONO_SUD`. Any other text returns 0, which Android never assigns
	 * as a resource id, so callers can test for it. A null argument throws `NullPointerException`
	 * because `equals` is called on it.
	 */
	public int buscarIconoViento(String icono){
		int icon=0;

        if(icono.equals("Norte")){
        	icon= ICONO_NORTE;
        }
        else if(icono.equals("Nordeste")){
        	icon= ICONO_NORDESTE;
        }
        else if(icono.equals("Este")){
        	icon= ICONO_ESTE;
        }
        else if(icono.equals("Sudeste")){
        	icon= ICONO_SUDESTE;
        }
        else if(icono.equals("Sur")){
        	icon= ICONO_SUD;
        }
        else if(icono.equals("Sudoeste")){
        	icon= ICONO_SUDOESTE;
        }
        else if(icono.equals("Oeste")){
        	icon= ICONO_OESTE;
        }
        else if(icono.equals("Noroeste")){
        	icon= ICONO_NOROESTE;
        }
        
        return icon;
	}
	
	/**
	 * Returns the drawable for a sky description at a given hour, or 0 when the description
	 * matches none of the known texts.
	 */
	public int buscarIcono(String icono,String hora){
		int icon=0;
		// `hora` must be a plain integer string. "07" parses to 7, while text such as "07:00"
		// makes `Integer.valueOf` throw `NumberFormatException` before any matching happens. With
		// the range below, "19" takes the daytime branch and "20" or "6" the night branch.
		int h=Integer.valueOf(hora);
		// Hours 7 to 19 use the daytime icons, the rest the night ones
		if(h>=7 && h<=19){
	        // The checks are independent ifs, not else-ifs, so every test runs. Because each
	        // compares the whole string exactly, at most one can match, and their order does not
	        // change the result. Matching is case-sensitive: "cielo despejado" would fall through
	        // to 0.
	        if(icono.equals("Cielo despejado")){
	        	icon=CIELO_DESPEJADO;
	        }
	        if(icono.equals("Poco nuboso")){
	        	icon=POCO_NUBOSO;
	        }
	        if(icono.equals("Intervalos nubosos")){
	        	icon=INTERVALOS_NUBOSOS;
	        }
	        if(icono.equals("Nuboso")){
	        	icon=NUBOSO;
	        }
	        if(icono.equals("Muy nuboso")){
	        	icon=MUY_NUBOSO;
	        }        
	        if(icono.equals("Cubierto")){
	        	icon=CUBIERTO;
	        }
	        if(icono.equals("Muy nuboso con lluvia")){
	        	icon=MUY_NUBOSO_CON_LLUVIA;
	        }
	        if(icono.equals("Cubierto con lluvia")){
	        	icon=CUBIERTO_CON_LLUVIA;
	        }
	        if(icono.equals("Intervalos nubosos con lluvia escasa")){
	        	icon=INTERVALOS_NUBOSOS_CON_LLUVIA_ESCASA;

	        }
	        if(icono.equals("Nuboso con lluvia escasa")){
	        	icon=NUBOSO_CON_LLUVIA_ESCASA;

	        }
	        if(icono.equals("Muy nuboso con lluvia escasa")){
	        	icon=MUY_NUBOSO_CON_LLUVIA_ESCASA;
	        }
	        if(icono.equals("Cubierto con lluvia escasa")){
	        	icon=CUBIERTO_CON_LLUVIA_ESCASA;
	        }
	        if(icono.equals("Nubes altas")){
	        	icon=NUBES_ALTAS;
	        }
	        if(icono.equals("Intervalos nubosos con lluvia")){
	        	icon=INTERVALOS_NUBOSOS_CON_LLUVIA;
	        }
	        if(icono.equals("Nuboso con lluvia")){
	        	icon=NUBOSO_CON_LLUVIA;
	        }
	        if(icono.equals("Intervalos nubosos con nieve")){
	        	icon=INTERVALOS_NUBOSOS_CON_NIEVE;
	        }
	        if(icono.equals("Nuboso con nieve")){
	        	icon=NUBOSO_CON_NIEVE;
	        }
	        if(icono.equals("Muy nuboso con nieve")){
	        	icon=MUY_NUBOSO_CON_NIEVE;
	        }
	        if(icono.equals("Cubierto con nieve")){
	        	icon=CUBIERTO_CON_NIEVE;
	        }
	        if(icono.equals("Intervalos nubosos con tormenta")){
	        	icon=INTERVALOS_NUBOSOS_CON_TORMENTA;
	        }
	        if(icono.equals("Nuboso con tormenta")){
	        	icon=NUBOSO_CON_TORMENTA;
	        }
	        if(icono.equals("Muy nuboso con tormenta")){
	        	icon=MUY_NUBOSO_CON_TORMENTA;
	        }
	        if(icono.equals("Cubierto con tormenta")){
	        	icon=CUBIERTO_CON_TORMENTA;
	        }
	        if(icono.equals("Intervalos nubosos con tormenta y lluvia escasa")){
	        	icon=INTERVALOS_NUBOSOS_CON_TORMENTA_Y_LLUVIA_ESCASA;
	        }
	        if(icono.equals("Nuboso con tormenta y lluvia escasa")){
	        	icon=NUBOSO_CON_TORMENTA_Y_LLUVIA_ESCASA;
	        }
	        if(icono.equals("Muy nuboso con tormenta y lluvia escasa")){
	        	icon=MUY_NUBOSO_CON_TORMENTA_Y_LLUVIA_ESCASA;
	        }
	        if(icono.equals("Cubierto con tormenta y lluvia escasa")){
	        	icon=CUBIERTO_CON_TORMENTA_Y_LLUVIA_ESCASA;         
	        }
	        if(icono.equals("Intervalos nubosos con nieve escasa")){
	        	icon=INTERVALOS_NUBOSOS_CON_NIEVE_ESCASA;

	        }
	        if(icono.equals("Nuboso con nieve escasa")){
	        	icon=NUBOSO_CON_NIEVE_ESCASA;

	        }
	        if(icono.equals("Muy nuboso con nieve escasa")){
	        	icon=MUY_NUBOSO_CON_NIEVE_ESCASA;
	        }
	        if(icono.equals("Cubierto con nieve escasa")){
	        	icon=CUBIERTO_CON_NIEVE_ESCASA;
	        }
		}else{
	        // Covers the same descriptions, in the same order, as the daytime branch. Only some of
	        // them switch to an `_N` constant; others reuse the daytime name, such as
	        // `MUY_NUBOSO`, whose drawable equals `MUY_NUBOSO_N` anyway. A change to a shared
	        // constant therefore affects both branches.
	        if(icono.equals("Cielo despejado")){
	        	icon=CIELO_DESPEJADO_N;
	        }
	        if(icono.equals("Poco nuboso")){
	        	icon=POCO_NUBOSO_N;
	        }
	        if(icono.equals("Intervalos nubosos")){
	        	icon=INTERVALOS_NUBOSOS_N;
	        }
	        if(icono.equals("Nuboso")){
	        	icon=NUBOSO_N;
	        }
	        if(icono.equals("Muy nuboso")){
	        	icon=MUY_NUBOSO;
	        }        
	        if(icono.equals("Cubierto")){
	        	icon=CUBIERTO;
	        }
	        if(icono.equals("Muy nuboso con lluvia")){
	        	icon=MUY_NUBOSO_CON_LLUVIA;
	        }
	        if(icono.equals("Cubierto con lluvia")){
	        	icon=CUBIERTO_CON_LLUVIA;
	        }
	        if(icono.equals("Intervalos nubosos con lluvia escasa")){
	        	icon=INTERVALOS_NUBOSOS_CON_LLUVIA_ESCASA_N;
	        }
	        if(icono.equals("Nuboso con lluvia escasa")){
	        	// The night result for "Nuboso con lluvia escasa" comes from the
	        	// `INTERVALOS_NUBOSOS` constant. That constant resolves to `poco_nuboso_lluvia_n`,
	        	// the same drawable as `NUBOSO_CON_LLUVIA_ESCASA_N`.
	        	icon=INTERVALOS_NUBOSOS_CON_LLUVIA_ESCASA_N;
	        }
	        if(icono.equals("Muy nuboso con lluvia escasa")){
	        	icon=MUY_NUBOSO_CON_LLUVIA_ESCASA;
	        }
	        if(icono.equals("Cubierto con lluvia escasa")){
	        	icon=CUBIERTO_CON_LLUVIA_ESCASA;
	        }
	        if(icono.equals("Nubes altas")){
	        	icon=NUBES_ALTAS_N;
	        }
	        if(icono.equals("Intervalos nubosos con lluvia")){
	        	icon=INTERVALOS_NUBOSOS_CON_LLUVIA_N;
	        }
	        if(icono.equals("Nuboso con lluvia")){
	        	icon=NUBOSO_CON_LLUVIA;
	        }
	        if(icono.equals("Intervalos nubosos con nieve")){
	        	icon=INTERVALOS_NUBOSOS_CON_NIEVE_N;
	        }
	        if(icono.equals("Nuboso con nieve")){
	        	// Uses the `INTERVALOS_NUBOSOS` night constant, which points to
	        	// `intervalos_nubosos_con_nieve_n`, the same drawable as `NUBOSO_CON_NIEVE_N`.
	        	icon=INTERVALOS_NUBOSOS_CON_NIEVE_N;
	        }
	        if(icono.equals("Muy nuboso con nieve")){
	        	icon=MUY_NUBOSO_CON_NIEVE;
	        }
	        if(icono.equals("Cubierto con nieve")){
	        	icon=CUBIERTO_CON_NIEVE;
	        }
	        if(icono.equals("Intervalos nubosos con tormenta")){
	        	icon=INTERVALOS_NUBOSOS_CON_TORMENTA;
	        }
	        if(icono.equals("Nuboso con tormenta")){
	        	icon=NUBOSO_CON_TORMENTA_N;
	        }
	        if(icono.equals("Muy nuboso con tormenta")){
	        	icon=MUY_NUBOSO_CON_TORMENTA;
	        }
	        if(icono.equals("Cubierto con tormenta")){
	        	icon=CUBIERTO_CON_TORMENTA;
	        }
	        if(icono.equals("Intervalos nubosos con tormenta y lluvia escasa")){
	        	icon=INTERVALOS_NUBOSOS_CON_TORMENTA_Y_LLUVIA_ESCASA_N;
	        }
	        if(icono.equals("Nuboso con tormenta y lluvia escasa")){
	        	icon=NUBOSO_CON_TORMENTA_Y_LLUVIA_ESCASA_N;
	        }
	        if(icono.equals("Muy nuboso con tormenta y lluvia escasa")){
	        	icon=MUY_NUBOSO_CON_TORMENTA_Y_LLUVIA_ESCASA;
	        }
	        if(icono.equals("Cubierto con tormenta y lluvia escasa")){
	        	icon=CUBIERTO_CON_TORMENTA_Y_LLUVIA_ESCASA;         
	        }
	        if(icono.equals("Intervalos nubosos con nieve escasa")){
	        	icon=INTERVALOS_NUBOSOS_CON_NIEVE_ESCASA_N;
	        }
	        if(icono.equals("Nuboso con nieve escasa")){
	        	// Same drawable as `NUBOSO_CON_NIEVE_ESCASA_N`, since both point to
	        	// `intervalos_nubosos_con_nieve_n`.
	        	icon=INTERVALOS_NUBOSOS_CON_NIEVE_ESCASA_N;
	        }
	        if(icono.equals("Muy nuboso con nieve escasa")){
	        	icon=MUY_NUBOSO_CON_NIEVE_ESCASA;
	        }
	        if(icono.equals("Cubierto con nieve escasa")){
	        	icon=CUBIERTO_CON_NIEVE_ESCASA;
	        }			
		}
        
        // Still 0 here when no description matched, for example an empty or unknown text.
        return icon;
	}

}
