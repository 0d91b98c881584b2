/*
 * Fills an Android list with one row per PrediccionXHoras, reusing the recycled view when the list
 * supplies one. getView looks up the row's widgets and writes each hour's values with units. It
 * hides the date, rain and snow fields when they do not apply. Wind and sky icons come from
 * resource ids returned by the item's buscarIconoViento and buscarIcono, where 0 means no icon.
 * The list is held by reference, so getCount always reflects its current size.
 */
package com.solnetix.meteoradares.radares.aemet.municipios;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnetix.meteoradares.R;

import java.util.ArrayList;

public class HorasAdapter extends BaseAdapter{
	
	private Context context;
	private static LayoutInflater inflater=null;
	private Bitmap imagen, viento;
	private ArrayList<PrediccionXHoras> lista;

	
	/**
	 * The context is kept so getView can reach resources when it checks that sky icons decode.
	 */
	public HorasAdapter(Context c, ArrayList<PrediccionXHoras> l){
		
		context=c;
		lista=l;
		inflater = ( LayoutInflater )context.
		           getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return lista.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View cv, ViewGroup parent) {

		View vi=cv;
		// A recycled row keeps its previous state, so any widget changed below must be set or
		// reset in every branch.
		if(cv==null)	vi = inflater.inflate(R.layout.mun_x_horas_row, null);
		
        TextView fecha = (TextView)vi.findViewById(R.id.tvfecha); 
        TextView hora = (TextView)vi.findViewById(R.id.tvhora); 
        TextView temp = (TextView)vi.findViewById(R.id.tvtemperatura); 
        TextView sens_termica = (TextView)vi.findViewById(R.id.tvsenstermica);
        TextView humedad = (TextView)vi.findViewById(R.id.tvhumedad); 
        TextView viento = (TextView)vi.findViewById(R.id.tvviento);
        ImageView ivviento = (ImageView)vi.findViewById(R.id.ivviento); 
        ImageView ivnieve= (ImageView)vi.findViewById(R.id.ivnieve); 
        TextView prob_prec = (TextView)vi.findViewById(R.id.tvprobprec); 
        TextView prob_nieve = (TextView)vi.findViewById(R.id.tvprobneu); 
        TextView prec = (TextView)vi.findViewById(R.id.tvprec);
        TextView nieve = (TextView)vi.findViewById(R.id.tvneu);
        ImageView ivicon = (ImageView)vi.findViewById(R.id.ivicon);
        ImageView ivtemp = (ImageView)vi.findViewById(R.id.ivtemp);
        
        PrediccionXHoras pxh = new PrediccionXHoras();
        pxh = lista.get(position);
        
        // The date header appears on the first row and on each row whose hour is "00". If the list
        // starts at hour 22, the date shows on rows 0 and 2 only.
        if(pxh.getHora().equals("00") || position==0){
        	fecha.setVisibility(View.VISIBLE);
        	fecha.setText(pxh.getFecha());
        }else fecha.setVisibility(View.GONE);
            
        hora.setText(pxh.getHora()+":00");
        
    	// Integer.valueOf throws NumberFormatException for an empty or non-numeric hour, so
    	// getHora must hold plain digits such as "07".
    	int posicion = Integer.valueOf(pxh.getHora());
       
		// The same applies to the feels-like value: a decimal such as "12.5" throws here and
		// breaks the whole list.
		int temperatura = Integer.valueOf(pxh.getSens_termica());
        
    	// The thermometer icon follows the feels-like value, not the air temperature: "14" gives
    	// cold, and "15" gives hot.
    	if(temperatura<15) ivtemp.setImageResource(R.drawable.cold);
    	else ivtemp.setImageResource(R.drawable.hot);
        
        temp.setText(pxh.getTemperatura()+"\u00B0C");
        sens_termica.setText(pxh.getSens_termica()+"\u00B0C");
        humedad.setText(pxh.getHumedad()+"%"+" Hm");
        prob_prec.setText("  "+pxh.getProb_precipitacion());
        viento.setText("  "+pxh.getVientoValor()+" km/h");
        prob_nieve.setText("  "+pxh.getProb_nieve());
        // The value is compared as text, so only exactly "0" hides the field; "0.0" would still be
        // shown with " mm".
        if(!pxh.getPrecipitacion().equals("0")){
        	prec.setText("  "+pxh.getPrecipitacion()+" mm");
        	prec.setVisibility(View.VISIBLE);
        }else prec.setVisibility(View.GONE);
        if(!pxh.getNieve().equals("0")){
        	nieve.setText("  "+pxh.getNieve()+" mm");
        	nieve.setVisibility(View.VISIBLE);
        }
        else nieve.setVisibility(View.GONE);
        
        int iconviento = 0;
        // A result of 0 means no icon matched, and the image is then cleared so a recycled row
        // does not keep the previous wind arrow.
        iconviento = pxh.buscarIconoViento(pxh.getViento());
        if(iconviento!=0) ivviento.setImageResource(iconviento);
        else ivviento.setImageBitmap(null);
        //icono cielo por horas
        int icono = 0;
        // The hour is passed along with the sky code, so the same sky code can map to a different
        // icon depending on the hour.
        icono = pxh.buscarIcono(pxh.getCielo(), pxh.getHora());
        // Cleared first so a recycled row shows no stale sky icon when none matches.
        ivicon.setImageBitmap(null);
        if(icono !=0){
        	// The resource is decoded only to check that it loads; on failure, or when icono is 0,
        	// ivicon stays empty.
        	imagen = BitmapFactory.decodeResource(context.getResources(), icono);
        	
        	if(imagen!=null) ivicon.setImageResource(icono);
        }
        
        return vi;
	}

}
