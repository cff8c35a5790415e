/*
 * Drives ShareActivity under Robolectric with native graphics against the stub server. It covers
 * picking a picture through the camera chooser, passing it through the Aviary editor, toggling
 * Twitter, Instagram and Facebook, and sending the share intents. Every screen is opened through
 * open(), which always adds the default message. Results of started activities are fed back by
 * hand with receiveResult. started() drains the shadow's queue of started activities; tests call
 * it to drop earlier intents before checking what a share sends. Network choices are read back
 * through a fresh SessionManager and a second activity.
 */
package com.dordanor.geapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.dordanor.geapp.helper.SessionManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {
    private static final String MESSAGE = "I am visiting Plaza Mayor with GEApp!";
    /**
     * Field initialisers run per test instance, after Robolectric has set up the application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startServer();
        FacebookSdk.sdkInitialize(app); // as LoginActivity would have
    }

    private ActivityController<ShareActivity> open(Intent intent) {
        // setClass replaces any component on the caller's intent, so tests pass bare intents with
        // only their extras.
        return Robolectric.buildActivity(ShareActivity.class, intent.setClass(app, ShareActivity.class).putExtra("DefaultMessage", MESSAGE)).setup();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static int image(Activity activity, int button) {
        // getCreatedFromResId gives the resource the button's drawable was loaded from, so it can
        // be compared with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /** The activities started, oldest first */
    private static List<Intent> started(Activity activity) {
        List<Intent> started = new ArrayList<>();
        // The shadow hands intents back newest first, so each one is inserted at the front to end
        // up oldest first; the queue is empty afterwards.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            started.add(0, next);
        return started;
    }

    private void installInstagram() {
        // Registering the package with the shadow PackageManager makes Instagram count as
        // installed.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(instagram);
    }

    @Test
    public void pickEditThenShareOnTwitter() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreHost.install();
        ShareActivity share = open(new Intent()).get();
        // With no picture yet, sharing only shows the share_no_image toast.
        tap(share, R.id.share_btn);
        assertEquals(app.getString(R.string.share_no_image), ShadowToast.getTextOfLatestToast());

        tap(share, R.id.share_camera_btn);
        IntentForResult chooser = shadowOf(share).getNextStartedActivityForResult();
        // The chooser wraps the camera intent as EXTRA_INTENT; that intent's EXTRA_OUTPUT is the
        // file the activity reserved for the photo.
        Uri photo = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The host's gallery hands back a picture, which the app copies into its own file
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // A 4×3 bitmap is encoded to PNG in memory, and those bytes become the content served for
        // the picked Uri.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture.toByteArray()));
        // Answering the chooser with a data Uri stands for a gallery pick; the activity copies the
        // bytes into the reserved file, and the next assert checks them byte for byte.
        shadowOf(share).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(picture.toByteArray(), Files.readAllBytes(new File(photo.getPath()).toPath()));

        // After the copy the activity starts the editor for a result, with both its data and its
        // output set to the same file.
        IntentForResult editor = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(AviaryIntent.ACTION_EDIT, editor.intent.getAction());
        assertEquals(photo, editor.intent.getData());
        assertEquals(photo, editor.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(share).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(photo));
        ImageView thumbnail = (ImageView) share.findViewById(R.id.share_thumbnail);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());
        // Once a picture is shown, the camera button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, share.findViewById(R.id.share_camera_btn).getVisibility());

        tap(share, R.id.share_btn);
        // With a picture but no network switched on, the toast changes to share_no_social_network.
        assertEquals(app.getString(R.string.share_no_social_network), ShadowToast.getTextOfLatestToast());
        tap(share, R.id.share_twitter_btn);
        // The call empties the queue, so the list taken after the next share holds only what that
        // share started.
        started(share); // drops the chooser and the editor
        tap(share, R.id.share_btn);
        List<Intent> started = started(share);
        // Oldest first: the ACTION_SEND intent comes before the return to MainActivity.
        Intent tweet = started.get(0);
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("text/plain", tweet.getType());
        assertEquals(MESSAGE, tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file://" + photo.getPath()), tweet.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent main = started.get(1);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
    }

    @Test
    public void networksSwitchOnAndOffAndAreStored() {
        // The controller is kept so that this activity can be paused and stopped later.
        ActivityController<ShareActivity> controller = open(new Intent());
        ShareActivity share = controller.get();
        // Each tap flips the button: on, off, then on again, so Twitter ends switched on.
        tap(share, R.id.share_twitter_btn);
        assertEquals(R.drawable.twitter_btn, image(share, R.id.share_twitter_btn));
        tap(share, R.id.share_twitter_btn);
        assertEquals(R.drawable.twitter_disabled_btn, image(share, R.id.share_twitter_btn));
        tap(share, R.id.share_twitter_btn);

        // Without the Instagram package the tap shows share_no_instagram and the button keeps its
        // disabled image.
        tap(share, R.id.share_instagram_btn);
        assertEquals(app.getString(R.string.share_no_instagram), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.instagram_disabled_btn, image(share, R.id.share_instagram_btn));
        installInstagram();
        tap(share, R.id.share_instagram_btn);
        assertEquals(R.drawable.instagram_btn, image(share, R.id.share_instagram_btn));

        // Facebook without a login starts Facebook's own login screen and stays off meanwhile
        tap(share, R.id.share_facebook_btn);
        // The login is started for a result, and the button stays on its disabled image while that
        // result is pending.
        IntentForResult login = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(R.drawable.facebook_disabled_btn, image(share, R.id.share_facebook_btn));

        // The choices are checked after pause and stop, through a separate SessionManager.
        controller.pause().stop();
        SessionManager session = new SessionManager(app);
        assertTrue(session.isTwitterEnabled());
        assertTrue(session.isInstagramEnabled());
        // A new activity reads the stored choices and shows both buttons as enabled.
        ShareActivity again = open(new Intent()).get();
        assertEquals(R.drawable.twitter_btn, image(again, R.id.share_twitter_btn));
        assertEquals(R.drawable.instagram_btn, image(again, R.id.share_instagram_btn));
    }

    @Test
    public void goesBackToItsOriginOnceNoShareIsPending() {
        // The file is never created; only its path travels as the ImagePath extra.
        String path = new File(app.getFilesDir(), "photo.jpg").getPath();
        // Twitter alone reports no result: back at once, here to the text content
        ShareActivity fromText = open(new Intent().putExtra("ImagePath", path).putExtra("origin", 1)).get();
        tap(fromText, R.id.share_twitter_btn);
        tap(fromText, R.id.share_btn);
        List<Intent> started = started(fromText);
        assertEquals(Intent.ACTION_SEND, started.get(0).getAction());
        // With only Twitter on, the activity goes straight back after sending, here to
        // TextContentActivity because origin is 1.
        assertEquals(TextContentActivity.class.getName(), started.get(1).getComponent().getClassName());

        // Instagram's result is awaited before going back, also with Twitter on
        installInstagram();
        ShareActivity fromMain = open(new Intent().putExtra("ImagePath", path)).get();
        tap(fromMain, R.id.share_instagram_btn);
        tap(fromMain, R.id.share_twitter_btn);
        tap(fromMain, R.id.share_btn);
        started = started(fromMain);
        // Only the two sends are started; the return is held back while Instagram's result is
        // pending.
        assertEquals(2, started.size());
        // The test does not fix the order of the two sends, so Instagram's is picked as the one
        // that names a package.
        Intent instagram = started.get(started.get(0).getPackage() != null ? 0 : 1);
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("image/*", instagram.getType());
        assertEquals(MESSAGE, instagram.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file://" + path), instagram.getParcelableExtra(Intent.EXTRA_STREAM));
        // Only after Instagram's OK result does the activity start MainActivity, the origin used
        // when no origin extra is given.
        shadowOf(fromMain).receiveResult(instagram, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(fromMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraResultsSetTheImageOnlyWhenOneWasTaken() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreHost.install();
        ShareActivity share = open(new Intent()).get();
        tap(share, R.id.share_camera_btn);
        IntentForResult chooser = shadowOf(share).getNextStartedActivityForResult();
        Uri photo = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // This camera answers with an Intent that holds no Uri
        shadowOf(share).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        IntentForResult editor = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(photo, editor.intent.getData());

        // Editing, then a second capture, are cancelled: no image was ever shown, none is shared
        shadowOf(share).receiveResult(editor.intent, Activity.RESULT_CANCELED, null);
        tap(share, R.id.share_camera_btn);
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        tap(share, R.id.share_twitter_btn);
        tap(share, R.id.share_btn);
        assertEquals(app.getString(R.string.share_no_image), ShadowToast.getTextOfLatestToast());
    }
}
