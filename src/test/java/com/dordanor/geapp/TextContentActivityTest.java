/*
 * Robolectric tests of the text content screen for content 111, "Plaza Mayor". They check which
 * image it shows: the downloaded offline file, or the online URL when no usable offline file
 * exists. They also follow the share flow from the menu: a chooser offering camera or gallery
 * pick, then the image editor, then ShareActivity. Before each test, setUp starts the server and
 * logs in. The helpers build the screen with the same extras, tap share and read views. Sharing
 * tests mount external storage and call MediaStoreHost.install() before opening the screen.
 */
package com.dordanor.geapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.dordanor.geapp.helper.BackgroundDownloader;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.model.Content;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextContentActivityTest {
    /**
     * The URL the online image view is expected to receive for content 111 whenever there is no
     * decodable offline image.
     */
    private static final String ONLINE_IMAGE = "http://media-server.example/img/text_111.png";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened on the same application as the activity. Rows written here, such as the offline
     * extra, are what the activity reads, and changes the activity makes can be checked here.
     */
    private final SQLiteHandler db = new SQLiteHandler(app);

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.logIn();
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is returned, not
     * just the activity, so a test can recreate the screen.
     */
    private ActivityController<TextContentActivity> build() {
        Intent intent = new Intent(app, TextContentActivity.class).putExtra("title", "Plaza Mayor").putExtra("id", 111);
        return Robolectric.buildActivity(TextContentActivity.class, intent).setup();
    }

    private TextContentActivity open() {
        return build().get();
    }

    /** Taps the share action; returns the file the camera is to write */
    private static Uri share(Activity activity) {
        // The chooser's EXTRA_INTENT is expected to be the camera intent. Its EXTRA_OUTPUT is the
        // Uri the photo goes to, which is null when none was attached.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    private static String text(Activity activity, int id) {
        // getText() returns a CharSequence, so toString() lets the text be compared with strings.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** NetworkImageView has no getter for the URL it was given, hence the reflection */
    private static String onlineUrl(Activity activity) throws Exception {
        Field url = com.android.volley.toolbox.NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        View online = activity.findViewById(R.id.text_content_image_online);
        // The view's visibility is checked first, so the test fails here when the offline view is
        // shown instead. Otherwise it would go on to read a URL left on a hidden view.
        assertEquals(View.VISIBLE, online.getVisibility());
        return (String) url.get(online);
    }

    @Test
    public void showsTextAndOfflineImageAfterDownload() throws Exception {
        // The download the login started for route 1, run as the system would
        Intent download = shadowOf(app).getNextStartedService();
        // Once the service is started, the test polls the database until route 1 is flagged
        // offline, so the screen opened next finds the downloaded image.
        Robolectric.buildService(BackgroundDownloader.class, download).create().startCommand(0, 1);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.getRoute(1, false).isRouteOffline();
            }
        });

        TextContentActivity activity = open();

        assertTrue(text(activity, R.id.text_content_text).startsWith("Built in the 18th century"));
        assertEquals("Plaza Mayor", text(activity, R.id.text_content_title));
        // A visible offline view with a non-null bitmap shows that the downloaded file was
        // decoded.
        ImageView offline = (ImageView) activity.findViewById(R.id.text_content_image_offline);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertNotNull(((BitmapDrawable) offline.getDrawable()).getBitmap());
    }

    @Test
    public void showsOnlineImageWhenNotOfflineOrBroken() throws Exception {
        // With nothing downloaded, the screen hands the online view the server URL.
        assertEquals(ONLINE_IMAGE, onlineUrl(open()));

        // A broken download: not an image, yet recorded as the offline extra; the host's decoder rejects it
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // text_image_111.jpg is the offline name the downloader gives this content's extra, so the
        // screen treats the bad bytes as its own download.
        File broken = new File(app.getFilesDir(), "text_image_111.jpg");
        FileOutputStream out = new FileOutputStream(broken);
        out.write("not an image".getBytes("UTF-8"));
        out.close();
        db.setExtraOffline(broken.getName(), 111);

        // Reopening still shows the online URL. The screen is then expected to have cleared the
        // extra flag in the database and deleted the file it could not decode.
        assertEquals(ONLINE_IMAGE, onlineUrl(open()));
        Content content = db.getContent(111);
        assertFalse(content.isExtraOffline());
        assertFalse(broken.exists());
    }

    @Test
    public void shareActionRunsCameraEditorThenShare() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreHost.install();
        TextContentActivity activity = open();

        // Share must start a chooser whose main intent is the camera, with a gallery pick as the
        // first initial intent.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent camera = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent pick = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // RESULT_OK with no data is answered as a photo taken by the camera. The editor must open
        // the same Uri the camera wrote to, and write its output back to that Uri.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AviaryIntent.ACTION_EDIT, editor.intent.getAction());
        assertEquals(photo, editor.intent.getData());
        assertEquals(photo, editor.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // The editor answers with the photo as data. The share screen then gets a message built
        // from the title, origin 1, and the photo as a file path (photo.getPath()), not as a Uri.
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent share = TestSupport.waitForStarted(activity, ShareActivity.class);
        assertEquals("I am visiting Plaza Mayor with GEApp!", share.getStringExtra("DefaultMessage"));
        assertEquals("Plaza Mayor", share.getStringExtra("placeName"));
        assertEquals(1, share.getIntExtra("origin", 0));
        assertEquals(photo.getPath(), share.getStringExtra("ImagePath"));
    }

    @Test
    public void pickedImageIsCopiedForTheEditor() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreHost.install();
        TextContentActivity activity = open();
        Uri photo = share(activity);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves bytes {1, 2, 3} for the picked Uri.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // Request code 100 is the one the screen answers for the chooser. A gallery pick arrives
        // as a content Uri in the data, and its bytes must be copied into the camera's output file
        // before the editor opens that file.
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(photo.getPath()).toPath()));
        assertEquals(photo, shadowOf(activity).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void photoTakenWhileTheScreenWasRecreatedGoesToTheEditor() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreHost.install();
        ActivityController<TextContentActivity> controller = build();
        Uri photo = share(controller.get());
        // recreate() replaces the activity. The new instance must still open the editor on the Uri
        // the old one chose, so that Uri has to survive the recreation.
        controller.recreate();
        controller.get().onActivityResult(100, Activity.RESULT_OK, null);
        assertEquals(photo, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void shareWithoutAPictureFolderStillOpensTheChooser() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A broken link where the app's folder should be, so the folder cannot be made
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GEApp");
        Files.createSymbolicLink(folder.toPath(), new File("/nonexistent/GEApp").toPath());
        // Share still starts the chooser even though the folder cannot be created. The camera
        // intent then carries no output Uri, so share() returns null.
        assertEquals(null, share(open()));
    }
}
