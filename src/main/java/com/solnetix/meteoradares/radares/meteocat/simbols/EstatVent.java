/*
 * Builds a wind symbol from position, direction, speed and Beaufort strings. Only the speed picks
 * the drawable: it is compared as exact text against a fixed set of values, and the matching
 * resource id goes into imatge. The direction and Beaufort values are only stored and are returned
 * unchanged by their getters.
 */
package com.solnetix.meteoradares.radares.meteocat.simbols;

import com.solnetix.meteoradares.R;

public class EstatVent extends Simbol {
    private final int un = R.drawable.vuno;
    private final int cinc = R.drawable.vcinc;
    private final int deu = R.drawable.vdeu;
    private final int quinze = R.drawable.vquinze;
    private final int vint = R.drawable.vvint;
    private final int vint_cinc = R.drawable.vvint_cinc;
    private final int trenta = R.drawable.vtrenta;
    private final int trenta_cinc = R.drawable.vtrenta_cinc;
    private final int quaranta = R.drawable.vquaranta;
    private final int quaranta_cinc = R.drawable.vquaranta_cinc;
    private final int cinquanta = R.drawable.vcinquanta;
    private final int cinquanta_cinc = R.drawable.vcinquanta_cinc;
    private final int var = R.drawable.vvar;

    /**
     * Kept exactly as received; none of the three strings is parsed or checked.
     */
    protected String direccio;
    protected String velocitat;
    protected String beaufort;

    public EstatVent(String posicio, String direccio, String velocitat, String beaufort){
        super(posicio);
        this.direccio = direccio;
        this.velocitat = velocitat;
        this.beaufort = beaufort;
        // Matching is on exact, case-sensitive text, not on the number. "05" selects cinc but "5"
        // selects nothing, and "1" matches while "01" does not. Any value not listed, such as
        // "12", leaves imatge at 0. A null velocitat throws NullPointerException at this call.
        if(velocitat.contentEquals("var")){
            this.imatge = var;
        } else if(velocitat.contentEquals("1")){
            this.imatge = un;
        } else if(velocitat.contentEquals("05")){
            this.imatge = cinc;
        } else if(velocitat.contentEquals("10")){
            this.imatge = deu;
        } else if(velocitat.contentEquals("15")){
            this.imatge = quinze;
        } else if(velocitat.contentEquals("20")){
            this.imatge = vint;
        } else if(velocitat.contentEquals("25")){
            this.imatge = vint_cinc;
        } else if(velocitat.contentEquals("30")){
            this.imatge = trenta;
        } else if(velocitat.contentEquals("35")){
            this.imatge = trenta_cinc;
        } else if(velocitat.contentEquals("40")){
            this.imatge = quaranta;
        } else if(velocitat.contentEquals("45")){
            this.imatge = quaranta_cinc;
        } else if(velocitat.contentEquals("50")){
            this.imatge = cinquanta;
        } else if(velocitat.contentEquals("55")){
            this.imatge = cinquanta_cinc;
        }
    }

    public String getDireccio() {
        return direccio;
    }

    public String getVelocitat() {
        return velocitat;
    }

    public String getBeaufort() {
        return beaufort;
    }
}
