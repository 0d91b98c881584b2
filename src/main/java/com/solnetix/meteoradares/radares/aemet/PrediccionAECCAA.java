/*
 * Models one AEMET regional forecast for a day. The constructor turns a day index and a region
 * code into up to three page addresses, and the getters expose them. The forecast and phenomena
 * texts and their titles start out null and are filled only through the setters. Each address is a
 * shared base, the region code after k=, and a w value. The tens digit of w is the day plus one,
 * and the units digit picks the part: 0 for the text and 1 or 2 for the two image halves.
 */
package com.solnetix.meteoradares.radares.aemet;

public class PrediccionAECCAA {

    /**
     * These three-letter codes are meant for the comunidad argument and are concatenated into the
     * query unchanged, so a wrong code only produces a wrong address.
     */
    public static final String
            CIUDAD_DE_CEUTA = "ceu",
            CIUDAD_DE_MELILLA = "mel",
            COMUNIDAD_DE_MADRID = "mad",
            COMUNIDAD_FORAL_DE_NAVARRA = "nav",
            COMUNIDAD_VALENCIANA = "val",
            EXTREMADURA = "ext",
            GALICIA = "gal",
            ILLES_BALEARS = "bal",
            LA_RIOJA = "rio",
            PAIS_VASCO = "pva",
            PRINCIPADO_DE_ASTURIAS = "ast",
            REGION_DE_MURCIA = "mur",
            CATALUNYA = "cat",
            CASTILLA_Y_LEON = "cle",
            CASTILLA_LA_MANCHA = "clm",
            ARAGON = "arn",
            CANTABRIA = "can",
            CANARIAS = "coo",
            ANDALUCIA = "and";


    /**
     * All the base strings below are identical; the day and the part are distinguished only by the
     * w value the constructor appends.
     */
    String URL_AVUI_0_12 = "http://www.aemet.es/es/eltiempo/prediccion/comunidades?k="; //+codigo comunidad aemet+&w=11
    String URL_AVUI_12_24 = "http://www.aemet.es/es/eltiempo/prediccion/comunidades?k="; // + ... + / w=12
    String URL_PREDICCIO_AVUI = "http://www.aemet.es/es/eltiempo/prediccion/comunidades?k="; // + ... + / w=10
    String URL_DEMA_0_12 = "http://www.aemet.es/es/eltiempo/prediccion/comunidades?k="; // + ... + / w=21
    String URL_DEMA_12_24 = "http://www.aemet.es/es/eltiempo/prediccion/comunidades?k="; // + ... + / w=22
    String URL_PREDICCIO_DEMA = "http://www.aemet.es/es/eltiempo/prediccion/comunidades?k="; // + ... + / w=20
    String URL_DEMAP_0_12 = "http://www.aemet.es/es/eltiempo/prediccion/comunidades?k="; // + ... + / w=31
    String URL_DEMAP_12_24 = "http://www.aemet.es/es/eltiempo/prediccion/comunidades?k="; // + ... + / w=32
    String URL_PREDICCIO_DEMAP = "http://www.aemet.es/es/eltiempo/prediccion/comunidades?k="; // + ... + / w=30
    String URL_DEMAPP = "http://www.aemet.es/es/eltiempo/prediccion/comunidades?k=";
    String URL_PREDICCIO_DEMAPP = "http://www.aemet.es/es/eltiempo/prediccion/comunidades?k="; // + ... + / w=40

    /**
     * Only stored here; no method in this class reads it back.
     */
    private String comunidad;
    /**
     * These stay null until the matching setter is called; the constructor never sets them.
     */
    private String title_fenomenos, fenomenos, title_prediccion, prediccion;
    private String URLbitmap012, URLbitmap1224, URLprediccion;

    /**
     * For example, dia 1 with GALICIA gives the base plus "gal&w=20" for the prediction and
     * "gal&w=21"/"gal&w=22" for the images. With dia 3 only URLprediccion is set, and any other
     * value of dia leaves all three addresses null.
     */
    public PrediccionAECCAA(int dia, String comunidad) {

        this.comunidad = comunidad;
        switch (dia) { //0 avui, 1 dema, 2 demap, 3 demapp
            case 0:
                URLbitmap012 = URL_AVUI_0_12+comunidad+"&w=11";
                URLbitmap1224 = URL_AVUI_12_24+comunidad+"&w=12";
                URLprediccion = URL_PREDICCIO_AVUI+comunidad+"&w=10";
                break;
            case 1:
                URLbitmap012 = URL_DEMA_0_12+comunidad+"&w=21";
                URLbitmap1224 = URL_DEMA_12_24+comunidad+"&w=22";
                URLprediccion = URL_PREDICCIO_DEMA+comunidad+"&w=20";
                break;
            case 2:
                URLbitmap012 = URL_DEMAP_0_12+comunidad+"&w=31";
                URLbitmap1224 = URL_DEMAP_12_24+comunidad+"&w=32";
                URLprediccion = URL_PREDICCIO_DEMAP+comunidad+"&w=30";
                break;
            case 3:
                URLprediccion = URL_PREDICCIO_DEMAPP+comunidad+"&w=40";
                break;
        }

    }

    public String getTitle_fenomenos() {
        return title_fenomenos;
    }

    public void setTitle_fenomenos(String title_fenomenos) {
        this.title_fenomenos = title_fenomenos;
    }

    public String getFenomenos() {
        return fenomenos;
    }

    public void setFenomenos(String fenomenos) {
        this.fenomenos = fenomenos;
    }

    public String getTitle_prediccion() {
        return title_prediccion;
    }

    public void setTitle_prediccion(String title_prediccion) {
        this.title_prediccion = title_prediccion;
    }

    public String getPrediccion() {
        return prediccion;
    }

    public void setPrediccion(String prediccion) {
        this.prediccion = prediccion;
    }

    /**
     * Returns null when the object was built with dia 3 or with a dia outside 0 to 2.
     */
    public String getURLbitmap012() {
        return URLbitmap012;
    }

    public String getURLbitmap1224() {
        return URLbitmap1224;
    }

    public String getURLprediccion() {
        return URLprediccion;
    }
}
