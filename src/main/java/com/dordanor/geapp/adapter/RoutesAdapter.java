package com.dordanor.geapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dordanor.geapp.R;
import com.dordanor.geapp.app.Controller;
import com.dordanor.geapp.model.Route;
import com.dordanor.geapp.util.BitmapFunctions;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * One row per Route: title, description, distance and time for ordered routes, and a thumbnail
 * from internal storage or from the server.
 */
public class RoutesAdapter extends ArrayAdapter<Route> {
	
    private final String TAG = RoutesAdapter.class.getSimpleName();
    private final String ONLINE_FOLDER = "http://geoguide.example";
	private Context context;
	private TextView description;
	private TextView title;
	private TextView distance_time;
	private ImageView thumbnailOffline;
	private Route[] routes;
	private View rowView;
	private NetworkImageView thumbnailOnline;
	/**
	 * The loader may not exist yet when the adapter is built, so getView fetches it again while it
	 * is null.
	 */
	private ImageLoader imageLoader = Controller.getInstance().getImageLoader();
	public ArrayList<DownloadImageTask> tasks;

	public RoutesAdapter(Context context, Route[] values) {
		super(context, -1, values);
		this.context = context;
		this.routes = values;
		this.tasks = new ArrayList <DownloadImageTask>();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view fields are overwritten on every call and always point at the row being built
		// now.
		rowView = inflater.inflate(R.layout.row_routes, parent, false);
		
		if (imageLoader == null)
			imageLoader = Controller.getInstance().getImageLoader();
		
		//Declaration of element from row_route.xml
		thumbnailOffline = (ImageView) rowView.findViewById(R.id.routes_row_offline_thumbnail);
		thumbnailOnline = (NetworkImageView) rowView.findViewById(R.id.routes_row_online_thumbnail);
		title = (TextView) rowView.findViewById(R.id.routes_row_title);
		description = (TextView) rowView.findViewById(R.id.routes_row_description);
		distance_time = (TextView) rowView.findViewById(R.id.routes_row_distance_time);
		
		//Procedure to set the title, description and, if neccesary, distance and time
		title.setText(routes[position].getName());
		description.setText(routes[position].getDescription());
		
		// Non-ordered routes leave distance_time as the layout defines it.
		if (routes[position].isOrdered()){	
			String distance = context.getResources().getString(R.string.store_distance);
			String time = context.getResources().getString(R.string.store_time);
			// With a distance of 3.5 and a time of 40 this gives "<distance label>: 3.5, km. <time
			// label>: 40 min.".
			distance_time.setText(distance + ": " + String.valueOf(routes[position].getDistance()) + ", km. " + time + ": " + String.valueOf(routes[position].getTime()) + " min.");
		}
		
		//Depending of where the image is stored, the procedure is different
		//If the image is stored internaly it uses "Bitmap"
		//But if it the image is stored online, it uses "Volley" (NetworkImageView as ImageView)
		if (routes[position].isImageOffline()) {
			// The network view is hidden first so only the stored bitmap shows, unless the
			// fallback below makes it visible again.
			thumbnailOnline.setVisibility(View.INVISIBLE);
			
			// The dimension floats are truncated, so 72.9 px becomes 72. A null bitmap or any
			// exception falls back to loading the image online.
			try {
				//Obtain the dimensions selected in dimen.xml. The expression "(int)" is used to convert float to int
				Bitmap bitmap = BitmapFunctions.decodeSampledBitmapFromInternalStorage(routes[position].getImageOffline(), (int) context.getResources().getDimension(R.dimen.route_thumbnail_width), (int) context.getResources().getDimension(R.dimen.route_thumbnail_height));
				
				//Although the program tries to upload the image from disk,
				//the image could have been deleted from the device and this
				//could return the exception. This is extremely improbable, but this prevents from crashing the app
				
				if (bitmap != null)
					thumbnailOffline.setImageBitmap(bitmap);
				else
					showImageOnline(position);
			} catch (Exception ex) {
				
				Log.e(TAG, String.valueOf(ex.getMessage()));
				showImageOnline(position);
			}		
		} else {
			showImageOnline(position);
		}

		return rowView;
	}
	
	/**
	 * This reads the thumbnail fields set by getView for the current row, so it must be called
	 * only from getView after they are assigned.
	 */
	private void showImageOnline(int position){
		
		String imagePath = ONLINE_FOLDER + routes[position].getImageOnline();
		
		//Make thumbnailOffline invisible
		thumbnailOffline.setVisibility(View.INVISIBLE);
		
		//Make thumbnailOnline visible (Volley)
		thumbnailOnline.setVisibility(View.VISIBLE);
		
		thumbnailOnline.setImageUrl(imagePath, imageLoader);
	
	}
	
    /**
     * Shows the placeholder before downloading. Only urls[0] is fetched, and the placeholder stays
     * if decoding fails or returns null.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    	
        private ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }
        
        protected void onPreExecute(){ 
        	
        	bmImage.setImageResource(R.drawable.ic_no_image);
        }
        
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
        	if (result != null)
        		bmImage.setImageBitmap(result);
        }
    }
}
