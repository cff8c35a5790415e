/*
 * Lets the user pick a gallery image or take a photo, edit it with the Aviary editor, and share it
 * on Facebook, Instagram and Twitter. Each network has a toggle button. The Twitter and Instagram
 * toggles are stored in the session on stop, while Facebook is turned on only by a valid access
 * token or a successful login. imageUri is the file that is edited and shared, and shownImageUri
 * is what the thumbnail displays. pendingShares counts share screens still open, and when a
 * finished share brings it to zero, goBack returns to the screen given by origin.
 */
package com.dordanor.geapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dordanor.geapp.helper.SessionManager;
import com.dordanor.geapp.util.BitmapFunctions;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareActivity extends AppCompatActivity {


    private static final String TAG = ShareActivity.class.getSimpleName();

    /**
     * Passed to getOutputMediaFile to choose an IMG_ .jpg or VID_ .mp4 file name.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Package name checked by isAppInstalled before the Instagram toggle may be turned on.
     */
    private static final String INSTAGRAM_URI = "com.instagram.android";


    /* CONSTANTES PARA CONTROLAR LOS REQUESTCODES */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int EDIT_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    /**
     * Results with this code and the login code below are forwarded to the Facebook callback
     * managers in onActivityResult.
     */
    private static final int SHARE_FACEBOOK_REQUEST_CODE = 64207;
    private static final int LOGIN_FACEBOOK_REQUEST_CODE = 64206;
    private static final int SHARE_INSTAGRAM_REQUEST_CODE = 300;
    private static final String ACCESS_TOKEN_REMOVED = "ACCESS_TOKEN_REMOVED";


    private SessionManager session;


    private ImageView thumbnail;
    private ImageButton cameraBtn;
    private ImageButton facebookBtn;
    private ImageButton twitterBtn;
    private ImageButton instagramBtn;
    private Button cancelBtn;
    private Button shareBtn;

    /**
     * Raised when a Facebook or Instagram share screen opens and lowered when it reports back.
     * Twitter raises and lowers it at once.
     */
    private int pendingShares;

    private CallbackManager callbackLoginManager;
    private CallbackManager callbackShareManager;

    private AccessToken accessToken;
    private AccessTokenTracker accessTokenTracker;
    /**
     * True while a current access token exists and isFacebookTokenCorrect accepted it. It decides
     * whether tapping the Facebook button logs in or just enables sharing.
     */
    private boolean isFacebookLogin;

    private ShareDialog shareDialog;
    private LoginButton loginBtnFB;
    private LoginManager loginManager;

    private TextView errorMsg;

    /**
     * The file that the editor reads and writes and that every share uses. It is null when no
     * image is chosen or a gallery copy failed.
     */
    private Uri imageUri;
    /** The image the thumbnail shows, kept while the camera or gallery is open */
    private Uri shownImageUri;

    private String defaultMsg;
    private String placeName;
    /**
     * Decides where goBack leads: 0, also the default when the extra is missing, goes to
     * MainActivity and 1 goes to TextContentActivity.
     */
    private int origin;

    private boolean twitterEnabled;
    private boolean instagramEnabled;
    private boolean facebookEnabled;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        thumbnail = (ImageView) findViewById(R.id.share_thumbnail);
        cameraBtn = (ImageButton) findViewById(R.id.share_camera_btn);
        facebookBtn = (ImageButton) findViewById(R.id.share_facebook_btn);
        twitterBtn = (ImageButton) findViewById(R.id.share_twitter_btn);
        instagramBtn = (ImageButton) findViewById(R.id.share_instagram_btn);
        cancelBtn = (Button) findViewById(R.id.share_cancel_btn);
        shareBtn = (Button) findViewById(R.id.share_btn);
        errorMsg = (TextView) findViewById(R.id.share_error_message);

        session = new SessionManager(getApplicationContext());

        pendingShares = 0;
        defaultMsg = "";
        placeName ="";

        // Recibimos los parametros que necesitamos
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("DefaultMessage"))
                defaultMsg = intent.getStringExtra("DefaultMessage");

            // The passed path is shown at once and becomes the image to share.
            if (intent.hasExtra("ImagePath")) {
                String imagePath = intent.getStringExtra("ImagePath");
                imageUri = Uri.parse(imagePath);
                showImage();
            }

            if (intent.hasExtra("origin"))
                origin = intent.getIntExtra("origin",0);

            if(intent.hasExtra("placeName"))
                placeName = intent.getStringExtra("placeName");
        }

        // A recreated screen shows its image again and keeps the file the camera may be writing
        if (savedInstanceState != null) {
            // The order matters. The saved thumbnail Uri is passed through showImage so the
            // thumbnail and shownImageUri come back. imageUri is then restored separately because
            // it may point at a camera file not yet shown. A null saved thumbnail leaves the view
            // unchanged.
            imageUri = savedInstanceState.getParcelable("shownImageUri");
            showImage();
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        // Configuramos los botones y sus eventos
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCamera();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // Configuramos las API a las que podemos conectar
        setupFacebook();
        setupTwitter();
        setupInstagram();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the token listener that setupFacebook started so it no longer fires on this
        // destroyed activity.
        accessTokenTracker.stopTracking();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both Uris are saved because they can differ while the camera or editor is open.
        outState.putParcelable("shownImageUri", shownImageUri);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public void onStop() {
        // Only the Twitter and Instagram toggles are persisted. The Facebook toggle is rebuilt
        // from the access token in setupFacebook.
        session.setTwitterEnabled(twitterEnabled);
        session.setInstagramEnabled(instagramEnabled);

        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Capture, edit and Instagram results are handled here. The two Facebook codes go to the
        // SDK callback managers, which call the callbacks registered in setupFacebook.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // if the result is capturing Image
            if (resultCode == RESULT_OK) {
                // A gallery pick returns its content Uri in data, and its bytes are copied into
                // the file at imageUri so the editor always works on that file. Any failure,
                // including a null imageUri when no file could be created, clears imageUri and
                // shows the camera error. A camera may return data without a Uri.
                if (data != null && data.getData() != null){
                    try {
                        BitmapFunctions.copyImage(this, data.getData(), imageUri.getPath());
                    } catch (Exception e) {
                        Log.e(TAG, "Gallery file doesn't exist");
                        imageUri = null;
                    }
                }

                if (imageUri != null) {
                    launchImageEditor();
                } else {
                    showError(R.string.share_camera_error);
                }
            } else {
                imageUri = shownImageUri; // nothing new was taken: the shown image stays the one shared
                if (resultCode != RESULT_CANCELED)
                    showError(R.string.share_camera_error);
            }
        } else if (requestCode == EDIT_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The editor returns the edited image's Uri in data. It becomes the image to
                // share, and showImage updates the thumbnail and shownImageUri.
                imageUri = data.getData();
                showImage();
            } else if (resultCode != RESULT_CANCELED) {
                showError(R.string.share_aviary_error);
            }
        } else if (requestCode == SHARE_FACEBOOK_REQUEST_CODE) {
            callbackShareManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == LOGIN_FACEBOOK_REQUEST_CODE) {
            callbackLoginManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == SHARE_INSTAGRAM_REQUEST_CODE) {
            // Instagram reports back under this code whatever the result code, so the share counts
            // as finished. The screen leaves only when no other share is still open.
            pendingShares--;
            if (pendingShares == 0)
                goBack();
        }
    }


    // -------------------------------------
    //              INSTAGRAM
    // -------------------------------------

    private void setupInstagram() {
        // Restores the last saved choice, with the button icon matching it.
        instagramEnabled = session.isInstagramEnabled();

        if (instagramEnabled) {
            instagramBtn.setImageResource(R.drawable.instagram_btn);
        } else {
            instagramBtn.setImageResource(R.drawable.instagram_disabled_btn);
        }

        instagramBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (instagramEnabled) {
                    instagramEnabled = false;
                    instagramBtn.setImageResource(R.drawable.instagram_disabled_btn);
                } else {

                    // Enabling requires the Instagram app to be installed, while disabling always
                    // works. Without the app, a toast is shown and the toggle stays off.
                    if (isAppInstalled(INSTAGRAM_URI)) {
                        instagramEnabled = true;
                        instagramBtn.setImageResource(R.drawable.instagram_btn);
                    } else {
                        Toast.makeText(ShareActivity.this, R.string.share_no_instagram, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    // -------------------------------------
    //              TWITTER
    // -------------------------------------
    private void setupTwitter() {
        twitterEnabled = session.isTwitterEnabled();

        if (twitterEnabled) {
            twitterBtn.setImageResource(R.drawable.twitter_btn);
        } else {
            twitterBtn.setImageResource(R.drawable.twitter_disabled_btn);
        }

        twitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Twitter is a plain toggle with no check for an installed app.
                twitterEnabled = !twitterEnabled;
                if (twitterEnabled)
                    twitterBtn.setImageResource(R.drawable.twitter_btn);
                else
                    twitterBtn.setImageResource(R.drawable.twitter_disabled_btn);
            }
        });
    }


    // -------------------------------------
    //              FACEBOOK
    // -------------------------------------
    private void setupFacebook() {

        // El botón de Facebook activa o desactiva la compartición, iniciando sesión si hace falta
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the button cycles three cases. An enabled toggle is switched off.
                // Without a valid login, the hidden LoginButton is clicked to ask for publish
                // permission, and its success callback enables sharing. Otherwise sharing is
                // enabled directly.
                if (facebookEnabled) {
                    facebookEnabled = false;
                    facebookBtn.setImageResource(R.drawable.facebook_disabled_btn);

                } else if (!isFacebookLogin) {
                    loginBtnFB.setPublishPermissions("publish_actions");
                    loginBtnFB.callOnClick();

                } else {
                    facebookEnabled = true;
                    facebookBtn.setImageResource(R.drawable.facebook_btn);
                }
            }
        });


        // Inicializamos las SDK de Facebook que utilizaremos
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackLoginManager = CallbackManager.Factory.create();
        callbackShareManager = CallbackManager.Factory.create();

        facebookEnabled = false;

        // Seguimos los cambios del token de acceso a Facebook
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                       AccessToken currentAccessToken) {
                // Comprobamos que no ha sido un error de acceso a Facebook
                try {
                    // isFacebookTokenCorrect reads this field, so the assignment has to come
                    // before the check.
                    accessToken = currentAccessToken;

                    if (accessToken != null) {
                        if (isFacebookTokenCorrect())
                            isFacebookLogin = true;
                        else
                            isFacebookLogin = false;
                    } else {
                        isFacebookLogin = false;
                    }

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    accessToken = null;
                    isFacebookLogin = false;
                }

            }
        };

        // Comprobamos el primer acceso a Facebook, pasado por el onCreate
        accessToken = AccessToken.getCurrentAccessToken();
        // facebookEnabled was just set to false, so sharing starts enabled only when a valid token
        // already exists at startup.
        if (accessToken != null && isFacebookTokenCorrect()) {
            isFacebookLogin = true;
            facebookBtn.setImageResource(R.drawable.facebook_btn);
            facebookEnabled = true;
        } else
            isFacebookLogin = false;


        loginManager = LoginManager.getInstance();
        loginBtnFB = (LoginButton) findViewById(R.id.share_fb_login_button);
        // Our own facebookBtn is shown instead. The SDK button is only clicked from code, in the
        // click handler above.
        loginBtnFB.setVisibility(View.INVISIBLE); //Ocultamos el boton de login de Facebook (usamos nuestro propio boton)

        // Configuramos los eventos de login del botón de Facebook
        loginBtnFB.registerCallback(callbackLoginManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A successful login enables sharing at once, so the user does not have to
                        // tap the button a second time.
                        isFacebookLogin = true;
                        facebookEnabled = true;
                        facebookBtn.setImageResource(R.drawable.facebook_btn);
                    }

                    @Override
                    public void onCancel() {
                        isFacebookLogin = false;
                        facebookEnabled = false;
                    }

                    @Override
                    public void onError(FacebookException error) {
                        isFacebookLogin = false;
                        facebookEnabled = false;
                        Log.e(TAG, error.getMessage());
                        Toast.makeText(ShareActivity.this, "Error en inicio de sesión", Toast.LENGTH_SHORT).show();
                    }
                });

        // Configuramos los eventos del sharer dialog de Facebook para compartir las fotos
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackShareManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Only a successful share can send the user back. A cancelled or failed share
                // lowers the counter but keeps the screen open.
                pendingShares--;
                if (pendingShares == 0) {
                    goBack();
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Compartición de contenido cancelada");
                pendingShares--;
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, error.getMessage());
                pendingShares--;
                showError(R.string.share_facebook_error);
            }
        });
    }


    // -------------------------------------
    //               IMAGEN
    // -------------------------------------
    private void launchCamera() {
        hideError();

        // Intent to take a photo with the camera
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the File where the photo should go
        imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        // The Uri is null when external storage is not mounted or the folder cannot be created.
        // The camera then has no output file. A cancelled capture brings back shownImageUri.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // Choose from gallery intent initialization
        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        // The camera capture is the chooser's main option, and the gallery pick is added as an
        // extra initial option. Both report back with the capture request code.
        Intent chooserIntent = Intent.createChooser(captureIntent, getResources().getString(R.string.share_select_source));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });

        startActivityForResult(chooserIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void launchImageEditor() {
        hideError();

        // Input and output are the same Uri, so the edited image overwrites the file being shared.
        Intent imageEditorIntent = new AviaryIntent.Builder(this)
                .setData(imageUri)
                .withOutput(imageUri)
                .build();

        startActivityForResult(imageEditorIntent, EDIT_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void showImage() {
        // A null Uri leaves the thumbnail and shownImageUri as they were. Otherwise the thumbnail
        // takes the camera button's place.
        if (imageUri != null) {
            shownImageUri = imageUri;
            cameraBtn.setVisibility(View.INVISIBLE);
            thumbnail.setVisibility(View.VISIBLE);
            thumbnail.setImageURI(imageUri);
        }
    }

    private void quitImage() {
        imageUri = null;
        shownImageUri = null;
        cameraBtn.setVisibility(View.VISIBLE);
        thumbnail.setVisibility(View.INVISIBLE);
    }


    // -------------------------------------
    //               MISC
    // -------------------------------------
    private void goBack() {
        // Any origin other than 0 or 1 starts nothing, and the activity stays open. The clear-top
        // flags reuse an existing target in the task and finish the screens above it, this one
        // included.
        if (origin == 0) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (origin == 1) {
            Intent intent = new Intent(this, TextContentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

    }

    private void showError(int idMsg) {
        // Errors are shown as a long toast and not in errorMsg, which hideError only clears.
        Toast.makeText(this, idMsg, Toast.LENGTH_LONG).show();
    }

    private void hideError() {
        errorMsg.setText("");
    }

    private void share() {
        hideError();

        // An image must be present and at least one network enabled before anything is launched.
        if (imageUri == null) {
            Toast.makeText(this, R.string.share_no_image, Toast.LENGTH_SHORT).show();

        } else if (!facebookEnabled && !twitterEnabled && !instagramEnabled) {
            Toast.makeText(this, R.string.share_no_social_network, Toast.LENGTH_SHORT).show();

        } else {
            // Order matters for the counter. Facebook and Instagram raise it first, so the Twitter
            // step does not reach zero while their screens are open.
            if (facebookEnabled)
                shareOnFacebook();
            // Worked example with Facebook and Twitter on: Facebook raises the counter to 1, and
            // Twitter raises it to 2 and lowers it to 1, so nothing leaves yet. Facebook's success
            // then lowers it to 0 and goBack runs. With only Twitter on, the count goes 0, 1, 0
            // and goBack runs right after the composer opens.
            if (instagramEnabled)
                shareOnInstagram();
            if (twitterEnabled)
                shareOnTwitter();

        }
    }


    private void shareOnFacebook() {
        try {
            // The image is read again as a file Uri built from the path, so a gallery image is
            // read from the copy made in onActivityResult.
            String enrichedPath = "file://" + imageUri.getPath();

            InputStream image_stream = getContentResolver().openInputStream(Uri.parse(enrichedPath));
            // The whole image is decoded into a bitmap because the photo content is built from a
            // Bitmap here.
            Bitmap image = BitmapFactory.decodeStream(image_stream);


            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            SharePhotoContent photoContent = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();

            // The counter is raised only after the content is built, so a missing or unreadable
            // file reaches the catch without leaving a share counted.
            pendingShares++;
            shareDialog.show(photoContent);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            showError(R.string.share_facebook_error);
        }
    }

    // Método para comprobar que hay un token de acceso a Facebook
    private boolean isFacebookTokenCorrect() {

        // Returns true whenever accessToken is non-null and reading it throws no exception.
        // Whether the pattern matches does not change the result.
        boolean isTokenCorrect = false;
        try {
            if (accessToken != null) {
                String aToken = this.accessToken.toString();
                String pattern = "(?<=token:)(.+)(?=( permissions))";
                Pattern tokenPattern = Pattern.compile(pattern);
                Matcher matcher = tokenPattern.matcher(aToken);
                if (matcher.find()) {
                    String token = matcher.group(0);
                    token = token.replace("token:", "");
                    token = token.replace(" ", "");// Aqui tengo el token
                }
                isTokenCorrect = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return isTokenCorrect;
    }


    private void shareOnTwitter() {
        // The path is turned into a file Uri for the composer's image, as in the other share
        // methods.
        String enrichedPath = "file://" + imageUri.getPath();

        TweetComposer.Builder builder = new TweetComposer.Builder(this)
                .text(defaultMsg)
                .image(Uri.parse(enrichedPath));

        pendingShares++;
        builder.show();
        // Twitter never reports back, so the counter is lowered right away. The count reaches zero
        // only when no Facebook or Instagram screen is still open.
        pendingShares--; // Restamos ya que la API de Twitter no nos devuelve el resultado

        if (pendingShares == 0) {
            goBack();
        }
    }


    private void shareOnInstagram() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        // Add the image URI
        String enrichedPath = "file://" + imageUri.getPath();
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(enrichedPath));

        // Add the caption
        share.putExtra(Intent.EXTRA_TEXT, defaultMsg);

        // Set the Instagram package const
        share.setPackage("com.instagram.android");

        pendingShares++;
        // The result comes back under SHARE_INSTAGRAM_REQUEST_CODE, where the counter raised just
        // above is lowered.
        startActivityForResult(share, SHARE_INSTAGRAM_REQUEST_CODE);
    }

    private boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed. That
            // is the only case reported as false.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File mediaFile = ShareActivity.getOutputMediaFile(type);
            if (mediaFile != null) {
                return Uri.fromFile(mediaFile);
            }
        }

        return null;
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        // Get the GEApp image directory
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "GEApp");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.d("GEApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaFile = null;
        // Any type other than image or video gives null. The file itself is only named here and is
        // not created on disk.
        if (type == MEDIA_TYPE_IMAGE)
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +"IMG_"+ timeStamp + ".jpg");
        else if(type == MEDIA_TYPE_VIDEO)
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +"VID_"+ timeStamp + ".mp4");
        else
            return null;

        return mediaFile;
    }
}
