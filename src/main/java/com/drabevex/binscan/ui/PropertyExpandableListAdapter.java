/*
 * Feeds an expandable list with one group row per Property and one child row per requested bin of
 * that property, reusing the row views the list hands back. Group rows show the property's text
 * with the home drawable on the left, plus the ok drawable on the right once the property reports
 * completion; expanded groups turn cyan. Expanding a group makes its property the selected one,
 * and collapsing it clears that. selectBinType stores a bin type, and child rows are painted green
 * when their type equals that type and their property equals the selected one. updateBin copies
 * new bin data into matching list entries and redraws.
 */
package com.drabevex.binscan.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevex.binscan.R;
import com.drabevex.binscan.entity.Bin;
import com.drabevex.binscan.entity.BinRequest;
import com.drabevex.binscan.entity.Property;
import com.ellevio.lib.diagnostics.ATLog;

import java.util.List;

public class PropertyExpandableListAdapter extends BaseExpandableListAdapter {

	List<Property> properties;
	
	/**
	 * Bin type chosen through selectBinType; null means no child row is highlighted.
	 */
	private Bin.Type highlightedBinType = null;
	/**
	 * Property whose children may be highlighted. It is set on expand, cleared when the same
	 * property collapses, and preset when the list holds exactly one property.
	 */
	private Property selectedProperty;
	private View selectedBinTypeView = null;
	

    public LayoutInflater inflater;

    /**
     * Loaded once from the first group row's resources, then reused for every group row.
     */
    private Drawable ok, home;

    public PropertyExpandableListAdapter(Activity context, List<Property> properties) {

        this.properties = properties;
        inflater = context.getLayoutInflater();
        // With a single property there is no need to expand a group before highlighting, so it
        // starts out selected.
        if (properties != null && properties.size() == 1)
        	this.selectedProperty = properties.get(0);

    }

    @Override
    public int getGroupCount() {
        return properties.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	Property property = (Property) this.getGroup(groupPosition);
        // Properties without a requested-bin collection report zero children instead of failing.
        return property != null && property.getRequestedBins() != null ? property.getRequestedBins().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return properties.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

    	Property property = (Property) this.getGroup(groupPosition);
    	if (property != null && property.getRequestedBins() != null
    			&& property.getRequestedBins().size() > childPosition) {
    		
    		// Walks the collection in iteration order, so child position n is the n-th element
    		// yielded; for example, position 2 returns the third request. Positions at or beyond
    		// the size fall through to null.
    		int counter = 0;
    		for (BinRequest binRequest : property.getRequestedBins()) {
    			if (childPosition == counter)
    				return binRequest;
    			counter++;
    		}
    	}
    	
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return properties.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

    	BinRequest binRequest = (BinRequest) this.getChild(groupPosition, childPosition);
    	
        // -1 marks a position with no bin request behind it.
        return binRequest != null ? binRequest.getId() : -1L;
    }

    @Override
    public boolean hasStableIds() {
        // Tells the list view not to tie ids to the same rows across data changes, so it rebuilds
        // by position.
        return false;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

    	long start = System.currentTimeMillis();
        // Get group item for the current group.
        Property property;
        View row;

        // Reuses the recycled row when given one, otherwise inflates a fresh group layout.
        if (convertView == null) {
            row = inflater.inflate(R.layout.property_row_layout, null);
        } else {
            row = convertView;
        }
        
        if (ok == null)
        	ok = row.getContext().getResources().getDrawable(R.drawable.ok);
        if (home == null)
        	home = row.getContext().getResources().getDrawable(R.drawable.home);

        // Store property name in the text view.
        property = (Property) getGroup(groupPosition);

        TextView propertyText = (TextView) row.findViewById(R.id.propertyAddress);
        
        // Both branches set a colour because a recycled row may still carry the colour of the
        // group it showed before.
        if (isExpanded) {
        	row.setBackgroundColor(Color.CYAN);
        } else
        	row.setBackgroundColor(Color.TRANSPARENT);            	
        		
        long checkStart = System.currentTimeMillis();
        // The logged duration covers the isCompleted call. Only completed properties get the
        // right-hand ok drawable; the home drawable is always on the left.
        if (property.isCompleted()) {
        	ATLog.d("PropertyExpandableListAdapter", "getGroupView: property.isCompleted = true. duration in ms = " +  (System.currentTimeMillis() - checkStart));
        	propertyText.setCompoundDrawablesWithIntrinsicBounds(home, null, ok, null);
        } else {
        	ATLog.d("PropertyExpandableListAdapter", "getGroupView: property.isCompleted = false. duration in ms = " +  (System.currentTimeMillis() - checkStart));
        	propertyText.setCompoundDrawablesWithIntrinsicBounds(home, null, null, null);			
        }    
        
        propertyText.setText(property.getFullText());
        
        ATLog.d("PropertyExpandableListAdapter", "getGroupView: after getting the property. end. Total in ms = " +  (System.currentTimeMillis() - start));
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Get child item for the current group and child.
         		 
        View row;

        if (convertView == null) {
            row = inflater.inflate(R.layout.bin_row_grouplayout, null);
        } else {
            row = convertView;
        }

        Property property = (Property) getGroup(groupPosition);
		TextView binDescription = (TextView) row.findViewById(R.id.bingrouplabel);        
		TextView binStatus = (TextView) row.findViewById(R.id.bingroupstatus);		
		ImageView binTypeImage = (ImageView) row.findViewById(R.id.bingroupimage);
		
		// getChild returns null past the end, so the list view must only ask for positions below
		// getChildrenCount.
		BinRequest binRequest = (BinRequest)getChild(groupPosition, childPosition);
		Bin.Type binType = binRequest.getType();

    	// The icon is chosen by the first letter of the enum constant's name, not by each constant
    	// separately.
    	if (binType.name().startsWith("W")) {
    		binTypeImage.setImageResource(R.drawable.waste);
        } else if (binType.name().startsWith("G")) {
    		binTypeImage.setImageResource(R.drawable.green_waste);
        } else if (binType.name().startsWith("R")) {
    		binTypeImage.setImageResource(R.drawable.recycle);
        } else if (binType.name().startsWith("I")) {
    		binTypeImage.setImageResource(R.drawable.industrial);
        } else if (binType.name().startsWith("C")) {
    		binTypeImage.setImageResource(R.drawable.c45l);
        }
		
		// Green only when the highlighted type matches and the request's property equals the
		// selected one. Every other row is reset to transparent, so recycled rows lose old
		// highlights.
		if (this.highlightedBinType != null && 
				this.highlightedBinType.equals(binType) && selectedProperty != null &&
				selectedProperty.equals(binRequest.getProperty()))
			row.setBackgroundColor(Color.GREEN);
		else
			row.setBackgroundColor(Color.TRANSPARENT);
		

    	binDescription.setText(binType.getDescription());
        // Status is looked up on the group's property by bin type, so two requests of the same
        // type show the same status.
        binStatus.setText(property.getBinStatus(binType).toString());	      

        return row;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    public void updateBin(Property property, Bin bin) {
    	boolean updated = false;
    	// Matches by id rather than by reference, so the adapter's own Property objects receive
    	// the new bins; every entry with that id is updated.
    	for (Property pp : this.properties) {
    		if (pp.getId() == property.getId()) {
    			pp.setBins(property.getBins());
    			updated = true;			
    		}
    	}
    	// Redraws only when some entry actually changed.
    	if (updated)
    		this.notifyDataSetChanged();
	}
    
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		// Expanding any group moves the selection to it, even while another group is still
		// expanded.
		selectedProperty = (Property) this.getGroup(groupPosition);
		
		// For each request of the highlighted type, a fresh child view is built and coloured
		// green. Rows the list actually shows get their colour in getChildView.
		if (this.highlightedBinType != null) {
			int childPosition = 0;
			for (BinRequest binRequest : selectedProperty.getRequestedBins()) {
				if (binRequest.getType().equals(this.highlightedBinType)) {
					View v = this.getChildView(groupPosition, childPosition, false, null, null);
					v.setBackgroundColor(Color.GREEN);
				} else
					childPosition++;
			}
		}
    
	}
	
	public Property getSelectedProperty() {
		return selectedProperty;
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		Property pp = (Property) this.getGroup(groupPosition);
		// Only collapsing the selected property clears the selection; collapsing another group
		// leaves it in place.
		if (selectedProperty != null && pp.getId() == selectedProperty.getId() )
			selectedProperty = null;
		selectedBinTypeView = null;
	}

	public void selectBinType (Bin.Type type) {
		// Only stores the type. Rows already on screen change colour the next time the list
		// rebuilds them, such as after notifyDataSetChanged or an expand.
		highlightedBinType = type;
	}
	


}
