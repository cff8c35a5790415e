package com.dordanor.geapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.BackgroundDownloader;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.model.Content;
import com.dordanor.geapp.model.Vignette;
import com.dordanor.geapp.util.BitmapFunctions;

import java.io.InputStream;
import java.net.URL;

/**
 * Plays one comic: shows one vignette image at a time with looping background music and a locution
 * per vignette. When a locution ends, the next vignette is shown. The vignette index and play
 * state survive recreation through the saved bundle.
 */
public class ComicActivity extends ActionBarActivity {
    
	private final String TAG = ComicActivity.class.getSimpleName();
	/**
	 * Prefix for the online paths of the content and its vignettes. Paths are appended as they
	 * are, so each one must begin with its own separator.
	 */
	private final String ONLINE_FOLDER = "http://media-host.example";
	
	private Toolbar toolbar;
    private MenuItem btnNext;
    private MenuItem btnPrev;
    private MenuItem btnQuit;
    private MenuItem btnPause;

    private Thread thread;
    private ProgressDialog pDialog; // Progress dialog

	private ImageView image;
	
	private MediaPlayer musicPlayer;
	private MediaPlayer locutionPlayer;
	
    private int currentVignetteIndex;
    private int locutionStartPosition;
    private int musicStartPosition;
    private boolean isPlaying;

    private int comicId;
    private Content comic;
	private SQLiteHandler db;
	
	private final String KEY_INDEX = "KEY INDEX";
	private final String KEY_START_MUSIC = "KEY START MUSIC";
	private final String KEY_START_LOCUTION = "KEY START LOCUTION";
	private final String KEY_IS_PLAYING = "KEY IS PLAYING";

	private final int DIALOG_TYPE_COMIC_NOT_AVAILABLE = 0;
	private final int DIALOG_TYPE_NO_INTERNET = 1;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic);
        
        // Loading toolbar
        toolbar = (Toolbar) findViewById(R.id.comic_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        // Loading components
	    image = (ImageView)findViewById(R.id.comic_image); 	
	    
	    // Creating or restoring activity
	    this.db = new SQLiteHandler(getApplicationContext());
	    this.pDialog = new ProgressDialog(this);
        // -1 when the extra is missing; onResume then looks up content -1.
        this.comicId = getIntent().getIntExtra("comicId", -1);
        
        // A restored instance keeps its vignette, audio offsets and paused or playing state. A
        // fresh one starts at the first vignette and plays at once.
        if(savedInstanceState != null){
    		this.currentVignetteIndex = savedInstanceState.getInt(KEY_INDEX, 0);
    		this.locutionStartPosition = savedInstanceState.getInt(KEY_START_LOCUTION, 0);
    		this.musicStartPosition = savedInstanceState.getInt(KEY_START_MUSIC, 0);
    		this.isPlaying = savedInstanceState.getBoolean(KEY_IS_PLAYING, false);
        } else {
        	this.currentVignetteIndex = 0;
        	this.musicStartPosition = 0;
        	this.locutionStartPosition = 0;
        	this.isPlaying = true;
        }
        
        // Playback runs without touches, so the screen is kept awake.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt(KEY_INDEX, currentVignetteIndex);
		
		// Offsets are written only while a player is actually playing. Otherwise the key is absent
		// and onCreate restores 0.
		if (musicPlayer != null){
			if (musicPlayer.isPlaying()){
				savedInstanceState.putInt(KEY_START_MUSIC, musicPlayer.getCurrentPosition());
			}
		}
		
		if (locutionPlayer != null){
			if (locutionPlayer.isPlaying()){
				savedInstanceState.putInt(KEY_START_LOCUTION, locutionPlayer.getCurrentPosition());
			}
		}
		
		savedInstanceState.putBoolean(KEY_IS_PLAYING, isPlaying);
	}
    
    /**
     * The comic is reloaded from the database on every resume. Music is started before
     * showVignette, which plays the locution while playing.
     */
    @Override
    protected void onResume(){
    	super.onResume();

    	// Show a waiting dialog while we are loading the content
	    showProgressDialog(R.string.loading);

    	// Get the current participation content
    	this.comic = db.getContent(comicId);
    	
    	// Load content
    	if(btnNext != null && comic.getVignettes().length > 1){
    		// btnNext is still null until the options menu exists; onCreateOptionsMenu then sets
    		// the buttons from the comic.
    		btnNext.setVisible(true);
    	}
    	
    	// A player that a pause without a stop left playing goes on as it is
    	if(isPlaying && musicPlayer == null){
    		playMusic();
    	}

		// With no vignettes there is nothing to show; the dialog's OK returns to main.
		if(comic.getVignettes() != null && comic.getVignettes().length > 0){
    		showVignette(currentVignetteIndex);
    	} else {
			View dialogView = setDialogView(R.string.error, R.string.comic_not_available);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setView(dialogView)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			// User clicked OK button
		    			backToMain();
		    		}
		    	}).show();
    	}
    	
    	// No effect before the menu exists; the menu then applies the same state itself.
    	if(isPlaying){
	    	switchToPause();// show the music pause
    	} else {
    		switchToPlay(); // show the music play
    	}
    	
    	hideProgressDialog();
    }
	
	@Override
	protected void onStop(){
		super.onStop();
		// A player that is playing is stopped first. Both are released and both references are
		// cleared either way; onResume or resumeComic builds them again.
		if (musicPlayer != null){
			if (musicPlayer.isPlaying()){
				musicPlayer.stop();
			}
			musicPlayer.release();
		}
		if (locutionPlayer != null){
			if (locutionPlayer.isPlaying()){
				locutionPlayer.stop();
			}
			locutionPlayer.release();
		}
		musicPlayer = null;
		locutionPlayer = null;

		// Get the recently played content (route)
		int routeId = db.getRouteId(comic);

		// Ask the background downloader to fetch the route
		Intent downloader = new Intent(this, BackgroundDownloader.class);
		// The type and id extras tell BackgroundDownloader to fetch the route that contains this
		// comic.
		downloader.putExtra("type", Config.DOWNLOAD_TYPE_ROUTE);
		downloader.putExtra("id", routeId);
		startService(downloader);
	}

    /**
     * comic is null when the menu is built before onResume has loaded it, so navigation is hidden.
     * Otherwise Quit takes Next's place on the last vignette, and Prev is hidden on the first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        
        // Inflate the menu resource
        getMenuInflater().inflate(R.menu.menu_comic, menu);
        
        // Get the next and previous buttons for further manipulation
        btnNext = menu.findItem(R.id.action_comic_next);
        btnPrev = menu.findItem(R.id.action_comic_prev);
        btnQuit = menu.findItem(R.id.action_comic_quit);
        btnPause = menu.findItem(R.id.action_comic_pause);
        // Quit shows only for comics with fewer than two vignettes or on the last vignette.
        btnQuit.setVisible(false);
    	
    	if(comic == null){
    		btnPrev.setVisible(false);
			btnNext.setVisible(false);
	    	switchToPlay();// show the music play
    	} else {
	    	if(comic.getVignettes().length < 2){ // at most one vignette
		    	btnPrev.setVisible(false);
				btnNext.setVisible(false);
		    	btnQuit.setVisible(true);
	    	} else if (currentVignetteIndex >= comic.getVignettes().length - 1){ // if there are no more vignettes to be shown
	    		btnNext.setVisible(false);// no more chance to go forward
	    		btnQuit.setVisible(true); // we need the quit button now
	    	} else if (currentVignetteIndex == 0){
	    		btnPrev.setVisible(false); // no chance to go backward
	    	}
	    	
        	if(isPlaying){
    	    	switchToPause();// show the music pause
        	} else {
        		switchToPlay(); // show the music play
        	}
    	}
    	
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        boolean result = true;
        

        if (id == android.R.id.home) {
        	// Home and Quit act alike: once the end-of-comic thread exists it is notified,
        	// otherwise main is opened directly.
        	if(thread != null){
        		synchronized (thread) {
                	thread.notifyAll(); // wake the waiting thread
                }
        	} else {
        		backToMain(); // back to main (completed content)
        	}
        } else {
	        if (id == R.id.action_comic_next) {
	        	showNextVignette();
	        } else if (id == R.id.action_comic_prev) {
	        	showPreviousVignette();
	        } else if (id == R.id.action_comic_quit) {
	        	if(thread != null){
            		synchronized (thread) {
                    	thread.notifyAll(); // wake the waiting thread
                    }
            	} else {
            		backToMain(); // back to main (completed content)
            	}
	        	// Quit returns early and is not passed to the superclass.
	        	return result;
	        } else if (id == R.id.action_comic_pause) {
	        	if(isPlaying){
	        		pauseComic();
	        	} else {
	        		resumeComic();
	        	}
	        }
	        result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
	
	 /**
	  * A single pDialog is reused, so it is hidden before being shown again. It is not cancelable,
	  * so the user cannot close it while loading.
	  */
	 private void showProgressDialog(int msg){
			hideProgressDialog(); // in case it's still active	    		
			pDialog.setCancelable(false);
			pDialog.setMessage(getResources().getString(msg));
			pDialog.show(); // launch the dialog
	 }
	 
	 private void hideProgressDialog(){
	    	if(pDialog != null){
	    		if(pDialog.isShowing()){
	    			pDialog.dismiss();
	    		}
	    	}
	 }
    
	private void playMusic(){
		// Made here, and again once onStop has released it
		if(musicPlayer == null){
			musicPlayer = new MediaPlayer();
		}
		// true selects the file in internal storage, false streams.
		boolean offline = comic.isDataOffline();
		if(offline){
			playMusicOffline();
		} else {
			playMusicOnline();
		}
	}
	
	private void startMusicPlayer(){
		// Start playing the music
		musicPlayer.start();
		// Starts first, then seeks to the saved offset; 0 plays from the beginning.
		musicPlayer.seekTo(musicStartPosition);
		
		float volume = (float) 0.5;
		musicPlayer.setVolume(volume, volume); // set the volume to 50%
	}
	
	private void pauseMusicPlayer(){
		musicPlayer.pause();
		// The offset is kept so resumeMusicPlayer continues from the same point.
		musicStartPosition = musicPlayer.getCurrentPosition();
	}
	
	private void resumeMusicPlayer(){
		// onStop released the player, or a comic restored paused never played it
		if(musicPlayer == null){
			playMusic();
			return;
		}
		musicPlayer.seekTo(musicStartPosition);
		musicPlayer.start();
	}
	
	/**
	 * On any failure the local file is deleted. Only if that deletion succeeds are the offline
	 * flag and path cleared and saved, so later plays stream. Either way this play falls back to
	 * streaming.
	 */
	private void playMusicOffline(){
		try {
			String audio = getFilesDir().getPath() + "/" + comic.getDataOffline();
			Uri uri = Uri.parse(audio);
			musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			musicPlayer.setDataSource(this, uri);
			musicPlayer.setLooping(true);
			musicPlayer.prepare();
			startMusicPlayer();				
		} catch (Exception ex){
			Log.e(TAG, ex.getMessage());
			// Deleting comic audio
			boolean deleted = getApplicationContext().deleteFile(comic.getDataOffline()); // delete from internal storage
			if(deleted){
				comic.setIsDataOffline(false); // not offline anymore
				comic.setDataOffline(""); // path not valid anymore
				db.update(comic);
			}
			musicPlayer.reset(); // the data source may be set already
			playMusicOnline();
		}
	}
	
	private void playMusicOnline(){
		// Preparing from the network blocks, so it runs in a background task.
		new OnlineMusicTask().execute();
	}
	
	private void playLocution(){
		boolean offline = comic.getVignette(currentVignetteIndex).isLocutionOffline();
		stopLocution(); // we need to stop it before the online/offline methods
		if(offline){
			playLocutionOffline();
		}
		
		if(!offline){
			playLocutionOnline();
		}
	}
	
	/**
	 * There is no looping. Completion advances to the next vignette, and on the last vignette that
	 * starts the return to main.
	 */
	private void startLocutionPlayer(){
		// Start the locution player
		locutionPlayer.start();
		locutionPlayer.seekTo(locutionStartPosition);

		// Remember that we are not enabling looping, to handle automatic vignette change we need to configure a listener
		locutionPlayer.setOnCompletionListener(new OnCompletionListener() {
	        public void onCompletion(MediaPlayer mp) {
	        	showNextVignette();
	        }
	    });
	}
	
	/**
	 * Rebuilds the player when onStop, stopLocution or pauseLocutionPlayer has dropped it: the
	 * local file is prepared synchronously, and a stream is left to playLocutionOnline. On failure
	 * the error dialog is shown.
	 */
	private void resumeLocutionPlayer(){
		// If the player was previously stopped, we need to create a new one
		if(locutionPlayer == null){
			try {
				locutionPlayer = new MediaPlayer();
				
				// Creating the media player
				boolean offline = comic.getVignette(currentVignetteIndex).isLocutionOffline();

				if(offline){
					String audio = getFilesDir().getPath() + "/" + comic.getVignette(currentVignetteIndex).getLocutionOffline();
					Uri uri = Uri.parse(audio);

					locutionPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					locutionPlayer.setDataSource(this, uri);

					locutionPlayer.prepare();
				} else {
					locutionPlayer.release();
					locutionPlayer = null;
					playLocutionOnline(); // prepared off the UI thread, started when ready
					return;
				}
			} catch (Exception ex){
				Log.e(TAG, ex.getMessage());
				showErrorDialog(DIALOG_TYPE_COMIC_NOT_AVAILABLE);
			}
		}
		startLocutionPlayer(); // also sets the completion listener a rebuilt player lacks
	}
	
	private void pauseLocutionPlayer(){
		// A locution still loading, or that failed to load, is dropped; resumeLocutionPlayer
		// builds it again.
		if(locutionPlayer == null || !locutionPlayer.isPlaying()){
			stopLocution();
			return;
		}
		locutionPlayer.pause();
		locutionStartPosition = locutionPlayer.getCurrentPosition();
	}
	
	/**
	 * On failure the local file is deleted and its flags are cleared if the deletion succeeded.
	 * The route is then marked as not offline so the downloader fetches it again, and playback
	 * streams.
	 */
	private void playLocutionOffline(){
		try {
			String audio = getFilesDir().getPath() + "/" + comic.getVignette(currentVignetteIndex).getLocutionOffline();
			Uri uri = Uri.parse(audio);
			
			locutionPlayer = new MediaPlayer();
			locutionPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			locutionPlayer.setDataSource(this, uri);
			locutionPlayer.prepare();
			
			startLocutionPlayer();
		} catch (Exception ex){
			// Deleting vignette audio
			Vignette v = comic.getVignette(currentVignetteIndex);
			boolean deleted = getApplicationContext().deleteFile(v.getLocutionOffline()); // delete from internal storage
			if(deleted){
				v.setIsLocutionOffline(false); // not offline anymore
				v.setLocutionOffline(""); // path not valid anymore
				db.update(v);
			}
			
			// If there's no vignette audio on device, we have to download it
			int routeId = db.getRouteId(v);
			db.setRouteOffline(routeId, false); // we need to download it again
			
			Log.e(TAG, ex.getMessage());
			playLocutionOnline();
		}
	}
	
	/**
	 * Connectivity is checked before streaming; without it the no-internet dialog leads back to
	 * main. The locution starts once the stream is prepared.
	 */
	private void playLocutionOnline(){
		if(isInternetConnected()){
			try {
				String url = ONLINE_FOLDER + comic.getVignette(currentVignetteIndex).getLocutionOnline();
				locutionPlayer = new MediaPlayer();
				locutionPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				locutionPlayer.setDataSource(url);
				// The stream is prepared off the UI thread; a failure to load shows the dialog.
				locutionPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						mp.setOnErrorListener(null); // errors while playing end the locution as before
						startLocutionPlayer();
					}
				});
				locutionPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
						showErrorDialog(DIALOG_TYPE_COMIC_NOT_AVAILABLE);
						return true;
					}
				});
				locutionPlayer.prepareAsync();
			} catch (Exception ex){
				Log.e(TAG, ex.getMessage());
				showErrorDialog(DIALOG_TYPE_COMIC_NOT_AVAILABLE);
			}
		} else {
			showErrorDialog(DIALOG_TYPE_NO_INTERNET);
		}
	}
	
	/**
	 * A player that is playing is stopped first; any player is released and the offset reset to 0.
	 */
	private void stopLocution(){
		if (locutionPlayer != null){
			if (locutionPlayer.isPlaying()){
				locutionPlayer.stop();
			}
			locutionPlayer.release();
			locutionPlayer = null;
			locutionStartPosition = 0;
		}
	}
	
	/**
	 * The bitmap is sampled down to the ImageView's max size. A null bitmap or an exception is
	 * treated as a broken file: it is deleted, its flags are cleared, the route is marked for
	 * download, and the online image is tried.
	 */
	private void showOfflineImage(){
		try {
	    	Bitmap bitmap = BitmapFunctions.decodeSampledBitmapFromInternalStorage(
	    			comic.getVignette(currentVignetteIndex).getImageOffline(), image.getMaxWidth(), image.getMaxHeight());
	    	if(bitmap != null){
	    		image.setImageBitmap(bitmap);
	    	} else { // we couldn't load the image, but it is marked as downloaded... let's try to redownload it
	    		// Deleting comic vignette
				Vignette v = comic.getVignette(currentVignetteIndex);
				boolean deleted = getApplicationContext().deleteFile(v.getImageOffline()); // delete from internal storage
				if(deleted){
					v.setIsImageOffline(false); // not offline anymore
					v.setImageOffline(""); // path not valid anymore
					db.update(v);
					
					// If there's no vignette image on device, we have to download it
					int routeId = db.getRouteId(v);
					db.setRouteOffline(routeId, false); // we need to download it again
				}
				showOnlineImage(); // try to show online
			}
		} catch (Exception ex){
			// Deleting vignette
			Vignette v = comic.getVignette(currentVignetteIndex);
			boolean deleted = getApplicationContext().deleteFile(v.getImageOffline()); // delete from internal storage
			if(deleted){
				v.setIsImageOffline(false); // not offline anymore
				v.setImageOffline(""); // path not valid anymore
				db.update(v);
				
				// If there's no vignette image on device, we have to download it
				int routeId = db.getRouteId(v);
				db.setRouteOffline(routeId, false); // we need to download it again
			}
			
			Log.e(TAG, String.valueOf(ex.getMessage()));
			showOnlineImage();
		}
	}
	
	private void showOnlineImage(){
		if(isInternetConnected()){
			String url = ONLINE_FOLDER + comic.getVignette(currentVignetteIndex).getImageOnline();
	        // The download runs in a background task; its result goes to image.
	        DownloadImageTask task = new DownloadImageTask(image);
	        task.execute(new String[] { url });
		} else {
			showErrorDialog(DIALOG_TYPE_NO_INTERNET);
		}
	}
	
	private void showVignette(int position){
		// Set first because playLocution and both image loaders read currentVignetteIndex.
		currentVignetteIndex = position;
		Vignette current = comic.getVignette(position);
		
    	if(isPlaying){
    		playLocution();
    	}
    	
		if(current.isImageOffline()){
			showOfflineImage();
		} else {
			showOnlineImage();
		}
	}
	
	/**
	 * Example: with 4 vignettes, index 2 equals length - 2, so the move goes to the last vignette
	 * and Next is swapped for Quit. On the last vignette, the thread instead waits up to 3000 ms
	 * and then returns to main.
	 */
	private void showNextVignette(){
		if (comic != null){
	        if (comic.getVignettes().length > 1 && currentVignetteIndex < comic.getVignettes().length - 1){
	    		btnPrev.setVisible(true); // we have made a change, we allow to go backward

        		if(currentVignetteIndex == comic.getVignettes().length - 2){ // the next vignette is the last one (the length starts in 1, while the index starts in 0)
		        		btnNext.setVisible(false);// no more chance to go forward
		        		btnQuit.setVisible(true); // we need the quit button now
        		}
	        	// A new vignette's locution starts from the beginning; a paused one of the vignette
	        	// left is dropped, so resumeComic builds the new one.
	        	stopLocution();
	        	locutionStartPosition = 0;
	    		showVignette(currentVignetteIndex + 1);
	        } else { // we are at the end, we have nothing more to show
	        	// Wait a moment (or until notified) before going back to main
	        	thread = new Thread () {
	        		@Override
	        	    public void run () {
	        			try {
	                        synchronized (this) {
	                            wait(3000);
	                        }
	                    } catch (InterruptedException ex) {
	                    	Log.e(TAG, ex.getMessage());
	                    }

	                    backToMain();
	        	    }
	        	};
	        	// The wait runs beside the UI thread, so Home or Quit can notify it and end it early.
	        	thread.start();
	        }
    	}
	}
	
	/**
	 * Mirror of showNextVignette: leaving the last vignette brings back Next and hides Quit;
	 * reaching index 0 hides Prev.
	 */
	private void showPreviousVignette(){
    	if (comic != null){ 
	        if (comic.getVignettes().length > 1 && currentVignetteIndex > 0){
	    		btnNext.setVisible(true);
        		btnQuit.setVisible(false);
        		
        		if(currentVignetteIndex - 1 == 0){ // this is the first vignette
	        		btnPrev.setVisible(false); // no chance to go backward
        		}
	        	stopLocution();
	        	locutionStartPosition = 0;
	    		showVignette(currentVignetteIndex - 1);
	        }
    	}
	}
	
	private void backToMain(){
		Intent toMain = new Intent(this, MainActivity.class);
	    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes the activities
	    // above it, this one included.
	    toMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    toMain.putExtra("type", Config.INTENT_EXTRA_TYPE_SHOW_CONTENTS);
	    startActivity(toMain);
	}
	
	/**
	 * title and msg are string resource ids placed in the shared message layout.
	 */
	private View setDialogView(int title, int msg){
		View view = getLayoutInflater().inflate(R.layout.dialog_message, null);
    	ImageView logo = (ImageView)view.findViewById(R.id.msgdialog_logo);
    	TextView dialogTitle = (TextView)view.findViewById(R.id.msgdialog_title);
    	TextView dialogText = (TextView)view.findViewById(R.id.msgdialog_text);
    	logo.setImageResource(R.mipmap.ic_launcher);
    	dialogTitle.setText(title);
    	dialogText.setText(msg);
    	
    	return view;
	}
	
	private void showErrorDialog(int type){
		int msg = 0;
		
		// Only the two DIALOG_TYPE_ constants set a message; any other type leaves msg at 0.
		switch(type){
			case DIALOG_TYPE_COMIC_NOT_AVAILABLE:
				msg = R.string.comic_not_available;
			break;
			case DIALOG_TYPE_NO_INTERNET:
				msg = R.string.no_internet;
			break;
		}
		
		View dialogView = setDialogView(R.string.error, msg);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(dialogView)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked OK button
					backToMain();
				}
			}).show();
	}
	
	private boolean isInternetConnected(){
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
	    // A connection still being set up already counts as connected.
	    boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	    return isConnected;
	}
	
	private void switchToPlay(){
		if (btnPause != null){
			btnPause.setIcon(R.drawable.ic_play);
			btnPause.setTitle(R.string.play);
    	}
	}
	
	private void switchToPause(){
		if (btnPause != null){
    		btnPause.setIcon(R.drawable.ic_pause);
			btnPause.setTitle(R.string.pause);
    	}
	}
	
	/**
	 * pauseLocutionPlayer drops a locutionPlayer that is not playing; resumeLocutionPlayer rebuilds
	 * one when it is null.
	 */
	private void pauseComic(){
		isPlaying = false;
		pauseLocutionPlayer();
		pauseMusicPlayer();
		switchToPlay();
	}
	
	private void resumeComic(){
		isPlaying = true;
		resumeLocutionPlayer();
		resumeMusicPlayer();
		switchToPause();
	}
	
	/**
	 * Prepares the shared musicPlayer from the network off the UI thread. Any failure, or having
	 * no connection, ends in the no-internet dialog.
	 */
	private class OnlineMusicTask extends AsyncTask<Void, Void, Boolean> {

        @Override     
        protected void onPreExecute() {
        	showProgressDialog(R.string.loading);
        }
        
        @Override
        protected Boolean doInBackground(Void... urls) {
        	boolean result = true;
            boolean isInternetConnected = isInternetConnected();
            if (isInternetConnected) {
            	try {
            		String audio = ONLINE_FOLDER + comic.getDataOnline();
        			Uri uri = Uri.parse(audio);
        			musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        			musicPlayer.setDataSource(ComicActivity.this, uri);
        			musicPlayer.prepare();
            	} catch (Exception ex){
            		result = false;
            	}
            } else {
            	result = false;
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	hideProgressDialog();
        	if(musicPlayer == null){
        		return; // the screen was left while the music loaded; onResume plays it again
        	}
        	if(result){
        		startMusicPlayer();
        	} else {
        		showErrorDialog(DIALOG_TYPE_NO_INTERNET);
        	}
        }
    }
 
    /**
     * Decodes the downloaded image at full size. A null result from any error shows the
     * comic-not-available dialog.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView bmImage;
 
        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }
 
        @Override     
        protected void onPreExecute() {
        	showProgressDialog(R.string.loading);
        }
        
        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
        	hideProgressDialog();
        	if(result != null){
        		bmImage.setImageBitmap(result);
        	} else {
        		showErrorDialog(DIALOG_TYPE_COMIC_NOT_AVAILABLE);
        	}
        }
    }
}
