/*
 * An empty class with no fields, methods or declared constructor.
 */
package com.solnetix.meteoradares.radares.meteogalicia;

public class RadarMeteoGaliciaLluvActivity {

}
