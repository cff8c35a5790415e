/*
 * Robolectric tests of the video screen for content 131. It streams from the server URL until the
 * route's download has written file_content_131.mp4, and then plays that file. Without a network
 * it shows an error dialog whose button leads back to the contents list. A playback error on a
 * missing offline file makes it switch to the stream. Its loading dialog is dismissed when the
 * screen is paused or stopped. Before each test, setUp starts the server and logs in.
 */
package com.dordanor.geapp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.BackgroundDownloader;
import com.dordanor.geapp.helper.SQLiteHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.logIn();
    }

    private ActivityController<VideoActivity> build() {
        return Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class).putExtra("id", 131)).setup();
    }

    private VideoActivity open() {
        return build().get();
    }

    private static String playing(VideoActivity activity) {
        // The shadow reports the last path or URI set on the view, so both a stream URL and a file
        // path can be compared.
        return shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoURIString();
    }

    @Test
    public void playsOnlineThenFromFilesOnceDownloaded() throws Exception {
        // Before any download, the view is given the server's URL.
        assertEquals("http://media-server.example/video/video_131.mp4", playing(open()));

        // The download the login started for route 1, run as the system would
        Robolectric.buildService(BackgroundDownloader.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        final SQLiteHandler db = new SQLiteHandler(app);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.getRoute(1, false).isRouteOffline();
            }
        });

        File video = new File(app.getFilesDir(), "file_content_131.mp4");
        assertTrue(video.exists());
        // A second screen, opened after the download, plays the local file by its path.
        assertEquals(video.getPath(), playing(open()));
    }

    @Test
    public void withoutNetworkShowsErrorThenGoesBackToContents() throws Exception {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VideoActivity activity = open();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_internet),
                ((TextView) dialog.findViewById(R.id.msgdialog_text)).getText().toString());
        // The positive button must open MainActivity on the contents list. The flags must be
        // exactly CLEAR_TOP and SINGLE_TOP, so an existing MainActivity is reused rather than a
        // new one stacked on top.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent main = TestSupport.waitForStarted(activity, MainActivity.class);
        assertEquals(Config.INTENT_EXTRA_TYPE_SHOW_CONTENTS, main.getIntExtra("type", -1));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
    }

    @Test
    public void missingOfflineFileFallsBackToTheStream() throws Exception {
        // The content is flagged offline, but no file is written, so the view is handed a path
        // that does not exist.
        new SQLiteHandler(app).setContentOffline("file_content_131.mp4", 131);
        VideoActivity activity = open();
        // The host's video view reports the missing file as a phone's does
        shadowOf((VideoView) activity.findViewById(R.id.video_view)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // After the error, the screen hands the same view the stream URL.
        assertEquals("http://media-server.example/video/video_131.mp4", playing(activity));
    }

    @Test
    public void loadingDialogGoesWhenTheScreenIsLeft() {
        ActivityController<VideoActivity> controller = build();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // A pause followed by resume must dismiss the dialog shown by setup.
        controller.pause().resume();
        assertFalse(loading.isShowing());
        // The latest dialog is fetched again because resume may show a new one. That dialog must
        // also be gone after pause and stop.
        loading = ShadowDialog.getLatestDialog();
        controller.pause().stop();
        assertFalse(loading.isShowing());
    }
}
