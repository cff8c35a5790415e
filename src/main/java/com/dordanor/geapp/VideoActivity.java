/*
 * Plays one stored video full screen, from its local file when one is recorded and otherwise by
 * streaming it from the media server. onCreate loads the item and picks the mode, and onResume
 * starts playback. If local playback fails, isOffline is switched to false and the stream is
 * played instead. onStop then treats a streamed item as having no usable local copy: it deletes
 * the file, marks the item and its route not offline, and asks BackgroundDownloader to fetch the
 * route again. When playback finishes, or when there is no connection, the user goes back to the
 * content list in MainActivity.
 */
package com.dordanor.geapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.BackgroundDownloader;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.model.Content;

public class VideoActivity extends Activity {
    /**
     * Starts as the stored flag and is cleared whenever playback falls back to streaming; onStop
     * reads it to decide whether to re-download.
     */
    private boolean isOffline;
    private VideoView videoView;
    private String fileName;
    private Content video;
    private SQLiteHandler db;
    private ProgressDialog pDialog;
    private final String ONLINE_FOLDER = "http://media-server.example";
    private final String TAG = VideoActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        db = new SQLiteHandler(getApplicationContext());
        // -1 is passed to the database lookup when "id" is missing.
        int videoId = getIntent().getIntExtra("id", -1);
        video = db.getContent(videoId);
        isOffline = video.isDataOffline();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Playback starts again on every resume, so returning to the screen restarts the video
        // from the beginning.
        videoView = (VideoView) findViewById(R.id.video_view);
        if (isOffline) {
            playVideoOffline();
        }
        else {
            playVideoOnline();
        }
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // Cuando finaliza el vídeo se cierra la pantalla
            @Override
            public void onCompletion(MediaPlayer mp) {
                backToMain();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stream still loading is loaded again, with its dialog, on the next resume.
        if (pDialog != null)
            pDialog.dismiss();
        // Also reached after a local file failed to play, because the fallback clears isOffline.
        if (!isOffline) {
            boolean status = getApplicationContext().deleteFile(video.getDataOffline());
            // The item and route records are changed and the download is requested only when a
            // file was really deleted.
            if (status) {
                video.setIsDataOffline(false);
                video.setDataOffline("");
                db.update(video);
                int routeId = db.getRouteId(video);
                db.setRouteOffline(routeId, false);
                // Se inicia el service para que descargue de nuevo los datos
                Intent intent = new Intent(this, BackgroundDownloader.class);
                intent.putExtra("type", Config.DOWNLOAD_TYPE_ROUTE);
                intent.putExtra("id", routeId);
                startService(intent);
            }
        }
    }

    private void playVideoOffline() {
        try {
            fileName = video.getDataOffline();
            // Builds the path to the file in the app's internal files directory from the stored
            // name.
            String path = (getFilesDir().getPath() + "/" + fileName);
            // A missing or unreadable file is reported here, not thrown, and the stream is tried
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Once already streaming, returning false leaves the error to the VideoView's
                    // own handling, so the two modes do not keep falling back to each other.
                    if (!isOffline)
                        return false;
                    isOffline = false;
                    playVideoOnline();
                    return true;
                }
            });
            videoView.setVideoURI(Uri.parse(path));
            videoView.setMediaController(new MediaController(this));
            videoView.requestFocus();
            // Local files start at once, with no progress dialog.
            videoView.start();
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage());

            // En caso de haber algún problema con el offline, se prueba con la versión online
            isOffline = false;
            playVideoOnline();
        }
    }

    /**
     * Shows a non-cancelable loading dialog, then either prepares the stream and starts it when
     * ready, or replaces the dialog with a no-connection message.
     */
    private void playVideoOnline() {
        if (pDialog != null)
            pDialog.dismiss(); // still shown when resumed before the stream was prepared
        pDialog = new ProgressDialog(VideoActivity.this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.setCancelable(false);
        pDialog.show();
        fileName = video.getDataOnline();
        // Comprueba la conexión a internet
        if (isInternetConnected()) {
            // Se obtiene el video
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            Uri videoUri = Uri.parse(ONLINE_FOLDER + fileName);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(videoUri);
            videoView.requestFocus();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Cuando cargue el vídeo se cierra el progressDialog y se lanza
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback waits for preparation, so the user cannot dismiss the dialog while
                    // the stream loads.
                    pDialog.dismiss();
                    videoView.start();
                }
            });
        }
        else {
            pDialog.dismiss();
            // Muestra un dialog
            View v = getLayoutInflater().inflate(R.layout.dialog_message, null);
            ImageView logo = (ImageView) v.findViewById(R.id.msgdialog_logo);
            TextView title = (TextView) v.findViewById(R.id.msgdialog_title);
            TextView text = (TextView) v.findViewById(R.id.msgdialog_text);

            logo.setImageResource(R.mipmap.ic_launcher);
            title.setText(R.string.error);
            text.setText(R.string.no_internet);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK is the only way out of this dialog, and it leaves the player.
                    backToMain();
                }
            }).show();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings the existing MainActivity forward and closes this screen,
     * and the extra asks it to show the contents list.
     */
    private void backToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", Config.INTENT_EXTRA_TYPE_SHOW_CONTENTS);
        startActivity(intent);
    }

    /**
     * Comprueba si está disponible o conectado a internet
     */
    private boolean isInternetConnected () {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so streaming may be attempted
        // before the connection is ready.
        return (activeNetwork != null) && (activeNetwork.isConnectedOrConnecting());
    }
}
