/*
 * Builds a map symbol for a numeric code in the range 50 to 60, and each code maps to its own
 * drawable resource id. The superclass splits the position string first. The code is then parsed
 * and stored in codi, and the matching id is placed in imatge for getImatge.
 */
package com.solnetix.meteoradares.radares.meteocat.simbols;

import com.solnetix.meteoradares.R;

public class EstatMar extends Simbol {
    private final int cinquanta = R.drawable.cinquanta;
    private final int cinquanta_un = R.drawable.cinquanta_un;
    private final int cinquanta_dos = R.drawable.cinquanta_dos;
    private final int cinquanta_tres = R.drawable.cinquanta_tres;
    private final int cinquanta_quatre = R.drawable.cinquanta_quatre;
    private final int cinquanta_cinc = R.drawable.cinquanta_cinc;
    private final int cinquanta_sis = R.drawable.cinquanta_sis;
    private final int cinquanta_set = R.drawable.cinquanta_set;
    private final int cinquanta_vuit = R.drawable.cinquanta_vuit;
    private final int cinquanta_nou = R.drawable.cinquanta_nou;
    private final int seixanta = R.drawable.seixanta;

    protected int codi;

    public EstatMar(String posicio, String codi){
        super(posicio);
        // Non-numeric text makes Integer.parseInt throw NumberFormatException. A numeric code
        // outside 50 to 60, such as 49 or 61, matches no case and leaves imatge at 0.
        this.codi =  Integer.parseInt(codi);
        switch (this.codi){
            case 50:
                this.imatge = cinquanta;
                break;
            case 51:
                this.imatge = cinquanta_un;
                break;
            case 52:
                this.imatge = cinquanta_dos;
                break;
            case 53:
                this.imatge = cinquanta_tres;
                break;
            case 54:
                this.imatge = cinquanta_quatre;
                break;
            case 55:
                this.imatge = cinquanta_cinc;
                break;
            case 56:
                this.imatge = cinquanta_sis;
                break;
            case 57:
                this.imatge = cinquanta_set;
                break;
            case 58:
                this.imatge = cinquanta_vuit;
                break;
            case 59:
                this.imatge = cinquanta_nou;
                break;
            case 60:
                this.imatge = seixanta;
                break;
        }
    }
}
