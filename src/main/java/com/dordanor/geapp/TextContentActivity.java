/*
 * Shows one stored content item as a title, text and image, and lets the user share a photo about
 * that place. onCreate loads the item from SQLiteHandler by the "id" extra and shows its local
 * image, falling back to the online one. The share action runs a fixed chain: launchCamera opens a
 * capture-or-pick chooser, onActivityResult sends the result to the editor, and a successful edit
 * opens ShareActivity. imageUri is the file all three steps share, and it is kept across
 * recreation through the saved instance state.
 */
package com.dordanor.geapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.aviary.android.feather.sdk.AviaryIntent;
import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.app.Controller;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.model.Content;
import com.dordanor.geapp.util.BitmapFunctions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TextContentActivity extends AppCompatActivity {
    // Constantes relacionadas con la camara
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int EDIT_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;


    /**
     * Read again in onCreate if it is still null when the activity starts.
     */
    private ImageLoader imageLoader = Controller.getInstance().getImageLoader();
    private final String TAG = TextContentActivity.class.getSimpleName();
    private TextView text;
    private TextView title;
    private ImageView imageOffline;
    private NetworkImageView imageOnline;
    private Menu menu;
    private Toolbar toolbar;
    private String placeName;
    private Uri imageUri;
    private SQLiteHandler db;
    private Content content;
    private int id;
    private boolean isOffline;

    /**
     * Online names are appended to this base with no separator added.
     */
    private final String ONLINE_FOLDER = "http://media-server.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_content);
        text = (TextView) findViewById(R.id.text_content_text);
        title = (TextView) findViewById(R.id.text_content_title);
        imageOffline = (ImageView) findViewById(R.id.text_content_image_offline);
        imageOnline = (NetworkImageView) findViewById(R.id.text_content_image_online);
        placeName = "";
        // The camera may still be writing to the file of a recreated screen
        if (savedInstanceState != null)
            imageUri = savedInstanceState.getParcelable("imageUri");

        db = new SQLiteHandler(getApplicationContext());

        if (imageLoader == null) {
            imageLoader = Controller.getInstance().getImageLoader();
        }

        // Se pone el toolbar
        toolbar = (Toolbar) findViewById(R.id.text_content_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Se cargan los datos
        Intent intent = getIntent();
        // Both extras are needed; without them the screen stays empty and content remains null.
        if (intent.hasExtra("title") && intent.hasExtra("id")) {
            placeName = intent.getStringExtra("title");
            // -1 is passed to the database lookup when "id" is missing.
            id = intent.getIntExtra("id", -1);
            content = db.getContent(id);
            text.setText(content.getDataOnline());
            title.setText(placeName);
            getSupportActionBar().setTitle(placeName);

            // The local image is preferred; showImageOffline falls back to the online image when
            // that file cannot be decoded.
            if (content.isExtraOffline()) {
                showImageOffline();
            }
            else {
                showImageOnline();
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_text_content, menu);
        // Kept so onOptionsItemSelected can identify the share item, so that method relies on the
        // menu having been created first.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("type", Config.INTENT_EXTRA_TYPE_SHOW_CONTENTS);
            startActivity(intent);
        }
        else if (id == menu.findItem(R.id.action_share).getItemId()) {
            launchCamera();
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Order is capture or pick, then edit, then share. The editor reads and writes the same
        // imageUri set in launchCamera; a picked image is first copied into that file.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Only a picked image returns a data URI; the camera writes straight into
                // imageUri, so in that case nothing needs copying.
                if (data != null && data.getData() != null) {
                    try {
                        BitmapFunctions.copyImage(this, data.getData(), imageUri.getPath());
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.share_camera_error, Toast.LENGTH_LONG).show();
                        // A failed copy shows an error and stops here, so the editor is never
                        // opened on an incomplete file.
                        return;
                    }
                }
                launchImageEditor();
            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled Image capture
            } else {
                Toast.makeText(this, R.string.share_camera_error, Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == EDIT_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                launchSharingActivity();
            } else if (resultCode == RESULT_CANCELED) {
                // the user cancelled the operation, nothing to do
            } else {
                Toast.makeText(this, R.string.share_aviary_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Decodes the stored file scaled down to the image view dimensions. A null bitmap or any
     * exception removes the local copy and shows the online image instead.
     */
    private void showImageOffline() {
        imageOffline.setVisibility(View.VISIBLE);
        imageOnline.setVisibility(View.INVISIBLE);
        isOffline = true;
        try {
            Bitmap bitmap = BitmapFunctions.decodeSampledBitmapFromInternalStorage(content.getExtraOffline(),
                    (int)getResources().getDimension(R.dimen.text_image_width),
                    (int)getResources().getDimension(R.dimen.text_image_height));
            if (bitmap != null) {
                imageOffline.setImageBitmap(bitmap);
            }
            else {
                deleteExtra();
                showImageOnline();
            }
        }
        catch (Exception ex) {
            Log.e(TAG, String.valueOf(ex.getMessage()));
            deleteExtra();
            showImageOnline();
        }
    }

    private void deleteExtra () {
        // The record is cleared and saved only when the file was actually deleted; if deletion
        // fails, the item still points at its local file.
        boolean status = getApplicationContext().deleteFile(content.getExtraOffline());
        if (status) {
            content.setExtraOffline("");
            content.setIsExtraOffline(false);
            db.update(content);
        }
    }

    private void showImageOnline () {
        imageOffline.setVisibility(View.INVISIBLE);
        imageOnline.setVisibility(View.VISIBLE);
        isOffline = false;
        String fullUrl = ONLINE_FOLDER + content.getExtraOnline();
        imageOnline.setImageUrl(fullUrl, imageLoader);
    }

    /**
     * Opens a chooser whose main entry is the camera and whose extra entry is the gallery picker.
     * Both report back under CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void launchCamera() {
        // Intent para captura
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Null when external storage is not mounted or the folder cannot be made. The camera writes
        // its picture to this URI.
        imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // Intent para elegir una imagen
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(captureIntent, getResources().getString(R.string.share_select_source));
        chooserIntent.putExtra
                (Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});


        startActivityForResult(chooserIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * The editor reads and overwrites the same file, so the shared image is the edited version.
     */
    private void launchImageEditor() {
        Intent imageEditorIntent = new AviaryIntent.Builder(this)
                .setData(imageUri)
                .withOutput(imageUri)
                .build();
        startActivityForResult(imageEditorIntent, EDIT_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void launchSharingActivity() {
        Intent intent = new Intent(this, ShareActivity.class);
        String defaultMessage = getResources().getString(R.string.share_message);
        // Every "@" in the message template is replaced by the place name; with "Plaza", "Visiting
        // @" becomes "Visiting Plaza".
        defaultMessage = defaultMessage.replace("@", placeName);
        intent.putExtra("DefaultMessage", defaultMessage);
        intent.putExtra("placeName", placeName);
        intent.putExtra("origin", 1);

        // The image path is included only when a file URI was created in launchCamera.
        if (imageUri != null) {
            intent.putExtra("ImagePath", imageUri.getPath());
        }

        startActivity(intent);
    }


    /** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type) {

        Uri imageUri = null;
        // Returns null when external storage is not mounted or no file could be named.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File mediaFile = getOutputMediaFile(type);
            if (mediaFile != null)
                imageUri = Uri.fromFile(mediaFile);
        }

        return imageUri;
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        File mediaFile = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "GEApp");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()){
            Log.d("GEApp", "failed to create directory");
        }
        else {
            // Names have one-second resolution, for example IMG_ followed by the date and time, so
            // two captures in the same second get the same file name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            if (type == MEDIA_TYPE_IMAGE){
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
            } else if(type == MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
            }
        }

        return mediaFile;
    }
}
