package com.dordanor.geapp.helper;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.model.Content;
import com.dordanor.geapp.model.Point;
import com.dordanor.geapp.model.Route;
import com.dordanor.geapp.model.Vignette;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BackgroundDownloader extends IntentService {
	private final String TAG = BackgroundDownloader.class.getSimpleName();
	private final String BASE_URL = "http://geapp.example";
	SQLiteHandler db;
	
	public BackgroundDownloader() {
		super("BackgroundDownloader");
		
		db = new SQLiteHandler(this);
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		int type = workIntent.getIntExtra("type", -1);
		if (type == Config.DOWNLOAD_TYPE_ROUTE) {
			int id = workIntent.getIntExtra("id", -1);
			if (id != -1) {
				Route route = db.getRoute(id, true);
				if (route != null) {
					try {
						download(route);
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage());
					}
				}
			}
		}
	}
	
	// Downloads the thumbnail and the contents of a route not yet available offline
	private boolean download(Route r) {
		boolean status = true;
		
		// Updating thumbnail if not already is available offline
		if (!r.isImageOffline()) {
			String thumbUrlOnline = BASE_URL + r.getImageOnline();
			String thumbUrlOffline = "route_thumbnail_" + Integer.toString(r.getId()) + ".png";
			
			// This route has thumbnail available for being downloaded
			if (download(thumbUrlOnline, thumbUrlOffline, false))
				status = db.updateRouteImage(r.getId(), thumbUrlOffline);
			else
				status = false;
		}
		
		// Trying to download all contents
		if (status) {
			for (Point p: r.getPoints()) {
				for (Content c: p.getContents()) {					
					// Download complex or audio/video contents that already are not offline available.
					// Download text contents' extra data that already is not offline available.
					if (((c.getType() != Config.CONTENT_TYPE_TEXT) && !c.isDataOffline())
							|| ((c.getType() == Config.CONTENT_TYPE_TEXT) && !c.isExtraOffline())) {						
						if (!download(c, false))
							status = false;
					}
				}
			}
			
			// Updating route offline status just if all downloads were successful
			if (status)
				db.setRouteOffline(r.getId());
		}
		
		return status;
	}
	
	private boolean download(Content c, boolean notify) {
		boolean status = true;
		
		// Text and comic contents
		if ((c.getType() == Config.CONTENT_TYPE_COMIC) || (c.getType() == Config.CONTENT_TYPE_TEXT)) {
			if (c.getType() == Config.CONTENT_TYPE_TEXT) {				
				// Downloading secondary content (image) if not already is available offline 
				if (!c.isExtraOffline()) {
					String url = BASE_URL + c.getExtraOnline();
					String name = "text_image_" + Integer.toString(c.getId()) + ".jpg";
					if (download(url, name, notify))
						status = db.setExtraOffline(name, c.getId());
					else
						status = false;
				}
			} else {
				// Downloading main content (sound) if not already is available offline
				if (!c.isDataOffline()) {
					String url = BASE_URL + c.getDataOnline();
					String name = "music_comic_" + Integer.toString(c.getId()) + ".mp3";
					if (download(url, name, notify))
						status = db.setContentOffline(name, c.getId());
					else
						status = false;
				}
			
				// Starting download of all vignettes of this comic
				if (status && (c.getVignettes() != null)) {
					for (int i = 0; status && (i < c.getVignettes().length); i++)
						status = download(c.getVignette(i), notify);
				}
			}
		} else {			
			// Image/Audio/Video contents
			String url = BASE_URL + c.getDataOnline();
			String name = "file_content_" + Integer.toString(c.getId());
			if (c.getType() == Config.CONTENT_TYPE_IMAGE)
				name += ".png";
			else if (c.getType() == Config.CONTENT_TYPE_AUDIO)
				name += ".mp3";
			else if (c.getType() == Config.CONTENT_TYPE_VIDEO)
				name += ".mp4";
			
			// Storing new content as offline available
			if (download(url, name, notify))
				status = db.setContentOffline(name, c.getId());
			else
				status = false;
		}
		
		return status;
	}
	
	private boolean download(Vignette v, boolean notify) {
		boolean status = true;
		
		if (!v.isImageOffline()) {
			// Downloading new image
			String url = BASE_URL + v.getImageOnline();
			String name = "image_vignette_" + Integer.toString(v.getId()) + ".jpg";
			
			// Storing new image as offline available
			if (download(url, name, notify))
				status = db.setVignetteImageOffline(name, v.getId());
			else
				status = false;
		}
		
		if (status && !v.isLocutionOffline()) {
			// Downloading new audio
			String url = BASE_URL + v.getLocutionOnline();
			String name = "locution_vignette_" + Integer.toString(v.getId()) + ".mp3";
			
			// Storing new audio as offline available
			if (download(url, name, notify))
				status = db.setVignetteLocutionOffline(name, v.getId());
			else
				status = false;
		}
		
		return status;
	}
	
	// Downloads a file from a URL directly to internal storage
	// Returns whether the download was successful
	private boolean download(String urlOnline, String urlOffline, boolean notify) {
		boolean status = true;
		
		try {
			URL urlFile = new URL(urlOnline);
			URLConnection connection = urlFile.openConnection();
			connection.connect();
	
	        // input stream to read file
	        InputStream input = new BufferedInputStream(connection.getInputStream());

	        // output stream to write file
	        FileOutputStream output = openFileOutput(urlOffline, Context.MODE_WORLD_READABLE);

	        byte data[] = new byte[1024];
	        
	        int count;
	        while ((count = input.read(data)) != -1)
	            output.write(data, 0, count);

	        output.flush();

	        // closing streams
	        output.close();
	        input.close();
	        
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
			status = false;
		}
		
		return status;
	}
}
