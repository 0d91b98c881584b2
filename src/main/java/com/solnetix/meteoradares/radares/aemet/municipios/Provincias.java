/*
 * Builds query URLs for a per-province municipal forecast page. Each province is identified by a
 * query parameter string of the form `p=NN`, which is appended directly to a fixed base URL ending
 * in "?". The named constants and the positional array hold the same codes in the same order, so a
 * list position can be turned into a code through the array.
 */
package com.solnetix.meteoradares.radares.aemet.municipios;

public class Provincias{

	public static final String URL_ABSOLUTE = "http://www.aemet.es/es/eltiempo/prediccion/municipios?";
	/**
	 * Slot 0 holds no code, and slots 1 to 52 hold the 52 named codes in declaration order. For
	 * example, [1] equals `A_Coruna` ("p=15") and [33] equals `Madrid` ("p=28"). The numeric code
	 * is not the array index, so adding or reordering a constant needs the same change here.
	 */
	public static final String[] array_provincias={"","p=15","p=03","p=02","p=04","p=01","p=33","p=05","p=06","p=08","p=48","p=09","p=10","p=11","p=39","p=12","p=51","p=13","p=14","p=16","p=20","p=17","p=18","p=19","p=21","p=22","p=07","p=23","p=26","p=35","p=24","p=25","p=27","p=28","p=29","p=52","p=30","p=31","p=32","p=34","p=36","p=37","p=38","p=40","p=41","p=42","p=43","p=44","p=45","p=46","p=47","p=49","p=50"};
	public static final String A_Coruna = "p=15";
	public static final String Alacant_Alicante = "p=03";
	public static final String Albacete = "p=02";
	public static final String Almeria = "p=04";
	public static final String Araba_Alava = "p=01";
	public static final String Asturias = "p=33";
	public static final String Avila = "p=05";
	public static final String Badajoz = "p=06";
	public static final String Barcelona = "p=08";
	public static final String Bizkaia = "p=48";
	public static final String Burgos = "p=09";
	public static final String Caceres = "p=10";
	public static final String Cadiz = "p=11";
	public static final String Cantabria = "p=39";
	public static final String Castello_Castellon = "p=12";
	public static final String Ceuta = "p=51";
	public static final String Ciudad_Real = "p=13";
	public static final String Cordoba = "p=14";
	public static final String Cuenca = "p=16";
	public static final String Gipuzkoa = "p=20";
	public static final String Girona = "p=17";
	public static final String Granada = "p=18";
	public static final String Guadalajara = "p=19";
	public static final String Huelva = "p=21";
	public static final String Huesca = "p=22";
	public static final String Illes_Balears = "p=07";
	public static final String Jaen = "p=23";
	public static final String La_Rioja = "p=26";
	public static final String Las_Palmas = "p=35";
	public static final String Leon = "p=24";
	public static final String Lleida = "p=25";
	public static final String Lugo = "p=27";
	public static final String Madrid = "p=28";
	public static final String Malaga = "p=29";
	public static final String Melilla = "p=52";
	public static final String Murcia = "p=30";
	public static final String Navarra = "p=31";
	public static final String Ourense = "p=32";
	public static final String Palencia = "p=34";
	public static final String Pontevedra = "p=36";
	public static final String Salamanca = "p=37";
	public static final String Santa_Cruz_de_Tenerife = "p=38";
	public static final String Segovia = "p=40";
	public static final String Sevilla = "p=41";
	public static final String Soria = "p=42";
	public static final String Tarragona = "p=43";
	public static final String Teruel = "p=44";
	public static final String Toledo = "p=45";
	public static final String Valencia_Valencia = "p=46";
	public static final String Valladolid = "p=47";
	public static final String Zamora = "p=49";
	public static final String Zaragoza = "p=50";

	
	public Provincias() {

		
	}
	
	/**
	 * Joins with no separator because the base already ends in "?". For example, passing `Madrid`
	 * yields the base URL followed by "p=28".
	 */
	public static String getURL_AEMET_MunXProv(String codigo){
		String url=URL_ABSOLUTE+codigo;
		return url;
	}

	public static String getProvincia_AEMET(int position){
		String provincia=null;

		return provincia;

	}
	

	
}
