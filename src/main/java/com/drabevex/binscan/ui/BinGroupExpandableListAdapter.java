/*
 * Feeds an expandable list in which each group row is a BinGroup and each child row shows one
 * bin's barcode. Group positions are used directly as SparseArray keys, so the keys must run from
 * 0 to size minus 1 without gaps. Both row kinds reuse convertView when given one, and each group
 * row recomputes its processed/total status every time it is drawn.
 */
package com.drabevex.binscan.ui;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevex.binscan.R;
import com.drabevex.binscan.entity.Bin;

public class BinGroupExpandableListAdapter extends BaseExpandableListAdapter {

    private final SparseArray<BinGroup> groups;
    public LayoutInflater inflater;
    public Activity activity;

    public BinGroupExpandableListAdapter(Activity act, SparseArray<BinGroup> groups) {
        activity = act;
        this.groups = groups;
        inflater = act.getLayoutInflater();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
    	// Looks the group up by key, not by index; a position with no key returns null.
    	BinGroup binGroup = groups.get(groupPosition);    	
        return binGroup.getChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child and every group reports id 0, and hasStableIds returns false, which tells
        // the list the ids are not stable.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        final Bin bin = (Bin) getChild(groupPosition, childPosition);
        if (convertView == null) {
            // Inflated without a parent; later calls refill the reused view and only set the
            // barcode text.
            convertView = inflater.inflate(R.layout.bin_row_layout, null);
        }
        TextView binBarcode = (TextView) convertView.findViewById(R.id.binBarcode);
        binBarcode.setText(bin.getBarcode());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bin_row_grouplayout, null);
        }
        BinGroup binGroup = (BinGroup) getGroup(groupPosition);        

		TextView groupLabel = (TextView) convertView.findViewById(R.id.bingrouplabel);
		Bin.Type type = binGroup.getType();
		groupLabel.setText(binGroup.getDescription());
		
		int resId = -1;
	    if (type.name().startsWith("W")) {
	    	resId = R.drawable.waste;
	    } else if (type.name().startsWith("G")) {
		      resId = R.drawable.green_waste;
	    } else if (type.name().startsWith("R")) {
		      resId = R.drawable.recycle;
	    } else if (type.name().startsWith("I")) {
		      resId = R.drawable.waste;
	    } else if (type.name().startsWith("C")) {
		      resId = R.drawable.c45l;
	    }
	    ImageView groupImage = (ImageView) convertView.findViewById(R.id.bingroupimage);
	    groupImage.setImageResource(resId);
		
		TextView groupStatus = (TextView) convertView.findViewById(R.id.bingroupstatus);
		// Status is recomputed each time the row is drawn, so it follows the current updated flags
		// of the group's bins.
		groupStatus.setText(binGroup.getStatus().toString());
		
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Child rows cannot be selected, so the list does not treat taps on a bin row as selections.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
