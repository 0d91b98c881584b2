/*
 * Base for map symbols: holds a comma-separated position string, the two trimmed coordinates split
 * from it, and a drawable id that subclasses set.
 */
package com.solnetix.meteoradares.radares.meteocat.simbols;

public class Simbol {

    protected String posicio;
    protected String x;
    protected String y;
    protected int imatge;

    public Simbol(String posicio) {
        this.posicio = posicio;
        calculaPosicio(this.posicio);
    }

    private void calculaPosicio(String posicio){
        // The position must contain a comma. " 12 , 34" gives x "12" and y "34"; with no comma,
        // coordenades[1] throws ArrayIndexOutOfBoundsException.
        String[] coordenades = posicio.split(",");
        x = coordenades[0].trim();
        y =  coordenades[1].trim();
    }

    public String getX(){
        return x;
    }

    public String getY(){
        return y;
    }

    public String getPosicio(){
        return posicio;
    }

    public void setX(String x){
        this.x = x;
    }

    public void setY(String y){
        this.y = y;
    }

    public int getImatge(){
        return this.imatge;
    }


}
