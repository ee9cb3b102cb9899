/*
 * Renders each GribInfo in a list row, reusing row views through a holder kept in the row's tag.
 * Valid entries show their region on the map and the model name with the reference date, formatted
 * to fit the parent's width; invalid entries show an empty map and placeholder text. A refresh
 * button appears only for files whose path is a key in the saved grib requests, and a click passes
 * that path to the listener given at construction.
 */
package com.jaldetor.pocketgrib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldetor.pocketgrib.grib.GribInfo;
import com.jaldetor.pocketgrib.widgets.MapLocationView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class GribInfoAdapter extends ArrayAdapter<GribInfo> {
    private static final String TAG = GribInfoAdapter.class.getSimpleName(); 
    
    Context context;
    int layoutResourceId;
    
	private OnRefreshButtonClickedListener onRefreshButtonListener;

    /**
     * getView reads each row's GribInfo from this list by position.
     */
    List<GribInfo> gribInfos;

	public GribInfoAdapter(Context context, int layoutResourceId, List<GribInfo> objects, OnRefreshButtonClickedListener onRefreshButtonListener) {
		super(context, layoutResourceId, objects);
	    this.layoutResourceId = layoutResourceId;
	    this.context = context;
	    this.gribInfos = objects;
	    this.onRefreshButtonListener = onRefreshButtonListener;
	}

	static class GribInfoHolder {
	    MapLocationView mapLocationView;
	    TextView gribDetailTextView;
	    TextView fileSizeTextView;
	    TextView modelTextView;
	    TextView fileNameTextView;
		ImageView refreshButton;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View row = convertView;
	    GribInfoHolder holder = null;
	    
	    if(row == null)
	    {
	    	// The context must be an Activity, or this cast throws ClassCastException.
	    	LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        row = inflater.inflate(layoutResourceId, parent, false);
	        
	        holder = new GribInfoHolder();
	        holder.mapLocationView = (MapLocationView)row.findViewById(R.id.mapLocationView);
	        holder.gribDetailTextView = (TextView)row.findViewById(R.id.gribDetailTextView);
	        holder.fileSizeTextView = (TextView)row.findViewById(R.id.sizeTextView);
	        holder.fileNameTextView = (TextView)row.findViewById(R.id.fileNameTextView);
	        holder.refreshButton = (ImageView)row.findViewById(R.id.refreshButton);
	        
	        // Keeping the holder in the tag lets a recycled convertView skip the findViewById
	        // lookups.
	        row.setTag(holder);
	    }
	    else
	    {
	        holder = (GribInfoHolder)row.getTag();
	    }
	    
	    GribInfo gribInfo = gribInfos.get(position);
	    if (gribInfo.isValid)
	    {
	    	// Set map view display
	    	holder.mapLocationView.setRegion(gribInfo.region);

	    	// Show/Hide grib model details depending on our current width
	    	float density = getContext().getApplicationContext().getResources().getDisplayMetrics().density;
	        // Width in dp is pixels divided by density: 1200 px at density 2.0 gives 600 dp, so a
	        // four-digit year is shown; 900 px gives 450 dp, a two-digit year; 400 dp or less
	        // drops the year.
	        DateFormat sdf = parent.getWidth()/density > 500 ? new SimpleDateFormat("dd-MMM-yyyy HH:mm") :
	      	  					parent.getWidth()/density > 400 ? new SimpleDateFormat("dd-MMM-yy HH:mm") : 
	      	  					new SimpleDateFormat("dd-MMM HH:mm");

	      	 // Pretty display of grib specific detail
	      	holder.gribDetailTextView.setText(gribInfo.model + " " + sdf.format(gribInfo.referenceDate));
	    }
	    else
	    {
	    	// Set map view display (empty with no region)
	    	holder.mapLocationView.setRegion(null);
	    	
	    	holder.gribDetailTextView.setText("??????");
	    }
	    
	    // Set refresh button, only shown for files that have a saved request
	    if (Settings.getInstance().gribRequests.containsKey(gribInfo.filePath)) {
	    	holder.refreshButton.setVisibility(View.VISIBLE);
    		holder.refreshButton.setClickable(true);
	    	// The button's tag is set to the path of the row now being bound, so a recycled row
	    	// clicks through to its new file.
	    	holder.refreshButton.setTag(gribInfo.filePath);
	        holder.refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d(TAG, "Refresh Clicked");
					// With no listener, a click is only logged.
					if (onRefreshButtonListener != null)
						onRefreshButtonListener.onRefreshButtonClicked((String)view.getTag());
				}
			});
		} else {
			// INVISIBLE keeps the button's space, so rows without a saved request keep the same
			// layout.
			holder.refreshButton.setVisibility(View.INVISIBLE);
		}
	    
	    holder.fileSizeTextView.setText(gribInfo.fileSizeText());
	    holder.fileNameTextView.setText(gribInfo.getFileName());
	    
	    return row;
	}

	/**
	 * Its method does nothing; callers override onRefreshButtonClicked to act on the file path.
	 */
	static class OnRefreshButtonClickedListener {
		void onRefreshButtonClicked(String filePath) {
		}
	}
}
