/*
 * Builds a map symbol whose drawable is chosen from a numeric code. The Simbol constructor first
 * splits the position string into x and y. The field initializers then load the drawable resource
 * ids. Only after that does the constructor body parse the code and store the matching id in
 * imatge, which callers read through getImatge. Twenty-six codes are recognised: 1 to 13 and 20 to
 * 32.
 */
package com.solnetix.meteoradares.radares.meteocat.simbols;

import com.solnetix.meteoradares.R;

public class EstatCel extends Simbol {
    /**
     * Each field holds an Android drawable resource id. As instance fields, they are assigned
     * after super(posicio) returns but before the constructor body runs, so the switch below reads
     * values that are already set.
     */
    private final int un = R.drawable.un;
    private final int dos = R.drawable.dos;
    private final int tres = R.drawable.tres;
    private final int quatre = R.drawable.quatre;
    private final int cinc = R.drawable.cinc;
    private final int sis = R.drawable.sis;
    private final int set = R.drawable.set;
    private final int vuit = R.drawable.vuit;
    private final int nou = R.drawable.nou;
    private final int deu = R.drawable.deu;
    private final int onze = R.drawable.onze;
    private final int dotze = R.drawable.dotze;
    private final int tretze = R.drawable.tretze;
    private final int vint = R.drawable.vint;
    private final int vint_un = R.drawable.vint_un;
    private final int vint_dos = R.drawable.vint_dos;
    private final int vint_tres = R.drawable.vint_tres;
    private final int vint_quatre = R.drawable.vint_quatre;
    private final int vint_cinc = R.drawable.vint_cinc;
    private final int vint_sis = R.drawable.vint_sis;
    private final int vint_set = R.drawable.vint_set;
    private final int vint_vuit = R.drawable.vint_vuit;
    private final int vint_nou = R.drawable.vint_nou;
    private final int trenta = R.drawable.trenta;
    private final int trenta_un = R.drawable.trenta_un;
    private final int trenta_dos = R.drawable.trenta_dos;

    /**
     * The code as parsed from the constructor argument, kept next to the image it selected; no
     * getter exposes it.
     */
    protected int codi;

    public EstatCel(String posicio, String codi){
        super(posicio);
        // Integer.parseInt throws NumberFormatException for null, non-numeric or space-padded text
        // such as " 5", which aborts construction. Leading zeros are accepted, so "07" becomes 7.
        this.codi =  Integer.parseInt(codi);
        // Codes 14 to 19, anything above 32, and zero or negative values match no case, so imatge
        // keeps its default 0. For example, "07" parses to 7 and selects set, while "14" leaves
        // imatge at 0.
        switch (this.codi){
            case 1:
                this.imatge = un;
                break;
            case 2:
                this.imatge = dos;
                break;
            case 3:
                this.imatge = tres;
                break;
            case 4:
                this.imatge = quatre;
                break;
            case 5:
                this.imatge = cinc;
                break;
            case 6:
                this.imatge = sis;
                break;
            case 7:
                this.imatge = set;
                break;
            case 8:
                this.imatge = vuit;
                break;
            case 9:
                this.imatge = nou;
                break;
            case 10:
                this.imatge = deu;
                break;
            case 11:
                this.imatge = onze;
                break;
            case 12:
                this.imatge = dotze;
                break;
            case 13:
                this.imatge = tretze;
                break;
            case 20:
                this.imatge = vint;
                break;
            case 21:
                this.imatge = vint_un;
                break;
            case 22:
                this.imatge = vint_dos;
                break;
            case 23:
                this.imatge = vint_tres;
                break;
            case 24:
                this.imatge = vint_quatre;
                break;
            case 25:
                this.imatge = vint_cinc;
                break;
            case 26:
                this.imatge = vint_sis;
                break;
            case 27:
                this.imatge = vint_set;
                break;
            case 28:
                this.imatge = vint_vuit;
                break;
            case 29:
                this.imatge = vint_nou;
                break;
            case 30:
                this.imatge = trenta;
                break;
            case 31:
                this.imatge = trenta_un;
                break;
            case 32:
                this.imatge = trenta_dos;
                break;
        }
    }
}
