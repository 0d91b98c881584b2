package com.solnetix.meteoradares.radares.aemet.municipios;

/**
 * One town of a province: a row of the Municipios table.
 */
public class Municipio {

	/**
	 * One field per table column. They are package-private, read and set directly within this
	 * package.
	 */
	int id;
	String provincia;
	String municipio;
	String url;
}
