/*
 * Binds store routes to RecyclerView cards. onCreateViewHolder inflates row_store and wraps it in
 * a ViewHolder, and onBindViewHolder fills the card for one route. It sets the name and
 * description, an optional distance and time, the price, a type label with its icon, and a
 * thumbnail that Volley loads from a fixed host plus the route's big image path. The buy button
 * calls back into the context cast to StoreActivity, so the adapter must be built with a
 * StoreActivity.
 */
package com.dordanor.geapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dordanor.geapp.R;
import com.dordanor.geapp.StoreActivity;
import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.app.Controller;
import com.dordanor.geapp.model.Route;

public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.ViewHolder> {
	
	private Context context;
	private TextView description;
	private Route[] routes;
	private View rowView;
	/**
	 * If Controller has no loader yet, this field stays null and onBindViewHolder fetches it again
	 * before use.
	 */
	private ImageLoader imageLoader = Controller.getInstance().getImageLoader();
	private Button buy;
	
	public StoreAdapter(Context context, Route[] values) {
		this.context = context;
		this.routes = values;
	}
	
	@Override
	public int getItemCount() {
		// The count is the length of the array given at construction, so that array must not be
		// null.
		return this.routes.length;
	}

	@Override	
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		rowView = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.row_store, parent, false);
		
		// The holder keeps only the root view, so every child is looked up again on each bind.
		ViewHolder vh = new ViewHolder(rowView);
    
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, final int position) {
		
		if (imageLoader == null)
			imageLoader = Controller.getInstance().getImageLoader();
		
		//Declaration of element from row_store.xml
		NetworkImageView thumbnail = (NetworkImageView) vh.view.findViewById(R.id.store_row_image);
		TextView title = (TextView) vh.view.findViewById(R.id.store_row_title);
		description = (TextView) vh.view.findViewById(R.id.store_row_description);
		TextView time = (TextView) vh.view.findViewById(R.id.store_row_time);
		TextView distance = (TextView) vh.view.findViewById(R.id.store_row_distance);
		TextView type = (TextView) vh.view.findViewById(R.id.store_row_type);
		TextView price = (TextView) vh.view.findViewById(R.id.store_row_price);
		ImageView distanceIcon = (ImageView) vh.view.findViewById(R.id.store_row_markers); 
		ImageView timeIcon = (ImageView) vh.view.findViewById(R.id.store_row_clock); 
		ImageView typeIcon = (ImageView) vh.view.findViewById(R.id.store_row_type_icon);
		buy = (Button) vh.view.findViewById(R.id.store_row_buy);
		
		// A new listener is set on every bind, so a recycled card always buys the route it was
		// last bound to.
		buy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				((StoreActivity) context).buyRoute(position);
			}
		});
		
		//Procedure to set te title, description and, if neccesary, distance and time
		title.setText(routes[position].getName());
		description.setText(routes[position].getDescription());
		
		
		//Depending if the route is ordered or not, this two fields will be present or not
		if(routes[position].isOrdered()){
			distance.setVisibility(View.VISIBLE);
			time.setVisibility(View.VISIBLE);
			distanceIcon.setVisibility(View.VISIBLE);
			timeIcon.setVisibility(View.VISIBLE);
			distance.setText(String.valueOf(routes[position].getDistance()) + ", km. ");
			time.setText(String.valueOf(routes[position].getTime()) + " min.");
		}
		else{
			distance.setVisibility(View.INVISIBLE);
			time.setVisibility(View.INVISIBLE);
			distanceIcon.setVisibility(View.INVISIBLE);
			timeIcon.setVisibility(View.INVISIBLE);
		}
				
		//If the price of the route is free, a message appears, otherwise, the price
		if (routes[position].getPrice() == 0)
			price.setText(R.string.store_free);
		else
			price.setText(String.valueOf(routes[position].getPrice()) + " €");
		
		
		
		int routeType = routes[position].getType();
		
		// The type of the category depends on its id
		
		if (routeType == Config.ROUTE_TYPE_GUIDE){
			typeIcon.setImageResource(R.drawable.ic_guide_red);
			type.setText(R.string.route_type_guide);
		}else if(routeType == Config.ROUTE_TYPE_HISTORICAL){
			typeIcon.setImageResource(R.drawable.ic_historical_red);
			type.setText(R.string.route_type_historical);
		}else if(routeType  == Config.ROUTE_TYPE_LEGENDS){
			typeIcon.setImageResource(R.drawable.ic_legend_red);
			type.setText(R.string.route_type_legends);
		}else if(routeType == Config.ROUTE_TYPE_DEMO){
			typeIcon.setImageResource(R.drawable.ic_demo_red);
			type.setText(R.string.route_type_demo);
		}else if(routeType == Config.ROUTE_TYPE_GAME){
			typeIcon.setImageResource(R.drawable.ic_game_red);
			type.setText(R.string.route_type_game);
		}else if(routeType == Config.ROUTE_TYPE_PACK){
			typeIcon.setImageResource(R.drawable.ic_pack_red);
			type.setText(R.string.route_type_pack);
		}
					
		// The full URL is the host followed directly by the route's path, with no separator added.
		// NetworkImageView requests it through the shared Volley ImageLoader.
		thumbnail.setImageUrl("http://geoguide.example" + routes[position].getImageBig(), imageLoader);
	}

	/**
	 * Holds the inflated row_store root for onBindViewHolder to search.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
	    
		public View view;
		
		public ViewHolder(View v) {
	        super(v);
	        view = v;
	    }
	}
}
