/*
 * Builds the navigation drawer list. Position 0 is a header row showing the app logo. Each later
 * position is an option row whose title and icon come from the navigation_drawer string array and
 * the drawer_icons typed array, both loaded in the constructor. The number of rows comes from the
 * values array given to the superclass, so both resource arrays need at least that many entries
 * minus one.
 */
package com.dordanor.geapp.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordanor.geapp.R;
import com.dordanor.geapp.helper.SessionManager;

public class NavigationDrawerAdapter extends ArrayAdapter<String>{
	
	private Context context;
	private String [] options;
	private View rowView;
	private TypedArray logos;
	private SessionManager session;
	
	public NavigationDrawerAdapter(Context context, String [] values){
		super(context, -1, values);
		this.context = context;
		// The titles come from resources, not from values; values only decides how many rows the
		// adapter reports.
		options = (context.getResources()).getStringArray(R.array.navigation_drawer);
	    // The typed array holds the icon resource ids in the same order as the titles in options.
	    logos = context.getResources().obtainTypedArray(R.array.drawer_icons);
		session = new SessionManager(this.context);
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent){
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The header uses its own layout and no array entry, which is why the option indexes below
		// are shifted by one.
		if(position == 0){
			
			//Obtain the profile header for the drawer
				
			rowView = inflater.inflate(R.layout.header_drawer, parent, false);
						
			ImageView imgProfile = (ImageView) rowView.findViewById(R.id.drawer_logo);
			TextView view = (TextView) rowView.findViewById(R.id.drawer_txt_mail);
			
			imgProfile.setImageResource(R.mipmap.giant_logo);
		}
		else{
			
			//Obtain the icon for drawer option
			
			rowView = inflater.inflate(R.layout.row_drawer, parent, false);
			
			TextView textView = (TextView) rowView.findViewById(R.id.drawer_title);
			ImageView imageView = (ImageView)rowView.findViewById(R.id.drawer_icon);
			
			// For example, position 3 shows options[2] and the icon at logos index 2; if that
			// index has no resource, -1 is passed as the image id.
			textView.setText(options[position-1]);
			//'position-1' is caused because every option has its logo except top, which is the header
			imageView.setImageResource(logos.getResourceId(position-1, -1));		
		}
		
		return rowView;
	}

}
