/*
 * Supplies one list row per bin, showing an icon chosen by the first letter of the bin type's enum
 * name and the type's description as text.
 */
package com.drabevex.binscan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevex.binscan.R;
import com.drabevex.binscan.entity.Bin;

import java.util.List;

public class BinArrayAdapter extends ArrayAdapter<Bin> {
	  private final Context context;
	  private final List<Bin> values;

	  public BinArrayAdapter(Context context, List<Bin> values) {
	    super(context, R.layout.bin_row_layout, values);
	    this.context = context;
	    this.values = values;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.bin_row_layout, parent, false);
	    TextView binBarcode = (TextView) rowView.findViewById(R.id.binBarcode);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
	    Bin currentBin = values.get(position);
	    Bin.Type type = currentBin.getType();
	    if (type.name().startsWith("W")) {
	      imageView.setImageResource(R.drawable.waste);
	    } else if (type.name().startsWith("G")) {
		      imageView.setImageResource(R.drawable.green_waste);
	    } else if (type.name().startsWith("R")) {
		      imageView.setImageResource(R.drawable.recycle);
	    } else if (type.name().startsWith("I")) {
		      imageView.setImageResource(R.drawable.waste);
	    }

	    // The view named binBarcode shows the type's description here, not the bin's barcode.
	    binBarcode.setText(type.getDescription());

	    return rowView;
	  }
}
