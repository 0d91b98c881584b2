/*
 * Fills the same prueba layout as the forecast screen with fixed content: a hard-coded HTML map
 * page goes into the WebView, and a one-row Titular list goes into the ListView. There is no
 * network check, background task, progress dialog or ad banner. Everything runs synchronously in
 * onCreate, so the result shows how the two views look with ready-made data, without a page to
 * scrape.
 */
package com.solnetix.meteoradares.radares.euskalmet;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;

import com.solnetix.meteoradares.R;
import com.solnetix.meteoradares.util.AdaptadorTitulares;
import com.solnetix.meteoradares.util.Titular;

public class Prueba extends Activity 
{
	/**
	 * This array is the adapter's data; it is set once in onCreate and never changed afterwards.
	 */
	Titular [] datos;
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout must be inflated before either findViewById call, or both lookups return
            // null.
            setContentView(R.layout.prueba);               
           
            WebView wv = (WebView) findViewById(R.id.webview);
            
            // The page is a base map img with its width and height attributes set, followed by div
            // blocks. Each block is absolutely positioned in cm from the page's top left, so it
            // sits over the map, and each holds one 52 by 52 icon img whose alt text names the
            // weather shown. Changing the map's size without moving the blocks would misplace the
            // icons.
            final String htmlData2 = "<html><body><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/images/oceano/mapaweb.jpg\" alt=\"Mapa\" border=\"0\" height=\"436\" width=\"437\" /><div style=\"position:absolute;top:1.3430652cm;left:7.0656936cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/02.png\" alt=\"Parcialmente Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:2.773722cm;left:0.4379562cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/03.png\" alt=\"Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:1.5474456cm;left:2.2189776cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/02.png\" alt=\"Parcialmente Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:2.1897816cm;left:4.8175176cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/02.png\" alt=\"Parcialmente Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:3.7956204cm;left:3.9416064cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/03.png\" alt=\"Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:3.2992704cm;left:2.0437956cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/03.png\" alt=\"Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:5.021898cm;left:2.6277372cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/02.png\" alt=\"Parcialmente Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:4.9051092cm;left:0.55474452cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/02.png\" alt=\"Parcialmente Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:0.72019464cm;left:4.5742092cm;width:1.946472cm;height:1.946472cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/32.png\" alt=\"Viento Moderado\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:0.28223844cm;left:0.7785888cm;width:1.946472cm;height:1.946472cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/32.png\" alt=\"Viento Moderado\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:8.3211684cm;left:4.4087592cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/03.png\" alt=\"Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:7.0948908cm;left:1.5474456cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/03.png\" alt=\"Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:2.5109484cm;left:8.9051088cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/01.png\" alt=\"Poco Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:3.0656928cm;left:6.5985408cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/02.png\" alt=\"Parcialmente Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:5.1678828cm;left:6.0729924cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/02.png\" alt=\"Parcialmente Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:4.4379564cm;left:8.3795616cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/02.png\" alt=\"Parcialmente Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:6.656934cm;left:7.5912408cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/02.png\" alt=\"Parcialmente Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:6.1313868cm;left:4.6131384cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/02.png\" alt=\"Parcialmente Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:8.5547448cm;left:6.6277368cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/03.png\" alt=\"Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:8.0875908cm;left:9.226278cm;width:1.7518248cm;height:1.7518248cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/02.png\" alt=\"Parcialmente Nuboso\" width=\"52\" height=\"52\" border=\"0\" /></div><div style=\"position:absolute;top:8.6909976cm;left:0.42822384cm;width:1.946472cm;height:1.946472cm;\"><img src=\"http://www.euskalmet.euskadi.net/appcont/meteorologia/meteodat/images/26.png\" alt=\"Temperaturas en Ascenso\" width=\"52\" height=\"52\" border=\"0\" /></div></body></html>";
            // The img sources are absolute web addresses, so the WebView fetches the map and the
            // icons itself while rendering; only the markup is local.
            wv.loadData(htmlData2, "text/html", "UTF-8");
            datos = new Titular[]{new Titular("Eguraldia", "Viento sur y temperaturas altas en el primer d\u00eda del oto\u00f1o. El viento se intensificar\u00e1 y la nubosidad tambi\u00e9n aumentar\u00e1 a lo largo del d\u00eda. Por la tarde y noche se cubrir\u00e1 y caer\u00e1n algunos chubascos ocasionales, sobre todo en el interior. El viento del sur-suroeste soplar\u00e1 con fuerza, especialmente en zonas expuestas. Adem\u00e1s, este viento del sur nos volver\u00e1 a dejar unas temperaturas de entre 30 y 33 \u00baC en gran parte del territorio. ")};
            // The adapter takes this activity as its context, just as the forecast screen passes
            // its own.
            AdaptadorTitulares adaptador = new AdaptadorTitulares(Prueba.this, datos);
			// This is the same lvprediccio list that the forecast screen fills, so both screens
			// show the text the same way.
			ListView lvprediccio = (ListView) findViewById(R.id.lvprediccio);
			lvprediccio.setAdapter(adaptador);
    }
}
