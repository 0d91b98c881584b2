/*
 * Builds a symbol from a tipus of "tn", "tx" or "tg" and a valor of "-1", "0" or "1". Each of the
 * nine pairs selects its own drawable id. Both strings are stored as given once the superclass has
 * split the position.
 */
package com.solnetix.meteoradares.radares.meteocat.simbols;

import com.solnetix.meteoradares.R;

public class Temp extends Simbol {
    private final int tgbaixa = R.drawable.tgbaixa;
    private final int tgpuja = R.drawable.tgpuja;
    private final int tgmante = R.drawable.tgmante;
    private final int tnbaixa = R.drawable.tnbaixa;
    private final int tnpuja = R.drawable.tnpuja;
    private final int tnmante = R.drawable.tnmante;
    private final int txbaixa = R.drawable.txbaixa;
    private final int txpuja = R.drawable.txpuja;
    private final int txmante = R.drawable.txmante;

    protected String tipus;
    protected String valor;

    public Temp(String posicio, String tipus, String valor){
        super(posicio);
        this.tipus = tipus;
        this.valor = valor;

        // Comparisons are exact and case-sensitive. Any other tipus or valor, such as "TN" or "2",
        // leaves imatge at 0. A null tipus throws NullPointerException here.
        if (tipus.equals("tn")) {
            if(valor.equals("-1"))
                this.imatge = tnbaixa;
            else if(valor.equals("0"))
                this.imatge = tnmante;
            else if(valor.equals("1"))
                this.imatge = tnpuja;

        } else if(tipus.equals("tx")){
            if(valor.equals("-1"))
                this.imatge = txbaixa;
            else if(valor.equals("0"))
                this.imatge = txmante;
            else if(valor.equals("1"))
                this.imatge = txpuja;
        }else if(tipus.equals("tg")){
            if(valor.equals("-1"))
                this.imatge = tgbaixa;
            else if(valor.equals("0"))
                this.imatge = tgmante;
            else if(valor.equals("1"))
                this.imatge = tgpuja;
        }
    }
}
