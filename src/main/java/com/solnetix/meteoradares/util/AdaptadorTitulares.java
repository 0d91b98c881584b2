package com.solnetix.meteoradares.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows each Titular in the framework's two-line row: the title above, the text below. A null
 * array (a failed load) shows nothing.
 */
public class AdaptadorTitulares extends ArrayAdapter<Titular> {

	private final Activity context;

	public AdaptadorTitulares(Activity context, Titular[] datos) {
		// text1 is what ArrayAdapter's own getView would fill. The getView below also fills text2.
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1,
				datos != null ? datos : new Titular[0]);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		// Inflates only when the list has no recycled row to give.
		if (item == null) {
			item = context.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Titular titular = getItem(position);
		((TextView) item.findViewById(android.R.id.text1)).setText(titular.getTitulo());
		((TextView) item.findViewById(android.R.id.text2)).setText(titular.getTexto());
		return item;
	}
}
