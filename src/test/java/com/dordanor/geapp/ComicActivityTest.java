/*
 * Robolectric tests of the comic player for comic 121, with the stub server running and a user
 * logged in. A media info provider records each data source that the shadow MediaPlayer is given
 * in played, and reports 10 s of audio after prepareDelay ms of preparation. setUp waits until the
 * comic image is a decoded bitmap and its music source has been requested. The tests drive the
 * toolbar through click and visible, and read the newest locution through locution(). They cover
 * vignette order, next, previous and pause, music across lifecycle changes and restores, a comic
 * with no vignettes, locution loading and release, a failed load, and quitting during the closing
 * wait.
 */
package com.dordanor.geapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.SQLiteHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComicActivityTest {
    /**
     * The expected sources are built by appending file names such as comic_121.mp3 or
     * locution_12.mp3 to this base.
     */
    private static final String MEDIA = "http://media-host.example/audio/";
    /** Sources handed to the host's media player, in order */
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
    /**
     * Replaced by the music test when it restores a paused activity.
     */
    private ComicActivity comic;
    /** How long the host's player takes to prepare a source, in ms */
    private int prepareDelay;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.logIn();
        // The host's player knows every source: each lasts 10 s
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The source is recorded before its info is returned, so played keeps the order in
                // which the player asked.
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(10000, prepareDelay);
            }
        });
        // The extra picks comic 121, which is why the music source is comic_121.mp3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicActivity.class).putExtra("comicId", 121);
        comic = Robolectric.buildActivity(ComicActivity.class, intent).setup().get();
        final ImageView image = (ImageView) comic.findViewById(R.id.comic_image);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the image must be decoded and the music must have been handed to
                // the player.
                return image.getDrawable() instanceof BitmapDrawable && played.contains(DataSource.toDataSource(MEDIA + "comic_121.mp3"));
            }
        });
    }

    /** The last locution handed to the player, as its vignette id */
    private int locution() {
        // Scans from the newest source back and matches vignettes 11 to 14. For played =
        // [comic_121, locution_14, locution_11] it returns 11, and -1 if no locution was played.
        synchronized (played) {
            for (int i = played.size() - 1; i >= 0; i--)
                for (int id = 11; id <= 14; id++)
                    if (played.get(i).equals(DataSource.toDataSource(MEDIA + "locution_" + id + ".mp3")))
                        return id;
        }
        return -1;
    }

    private boolean visible(int item) {
        return ((Toolbar) comic.findViewById(R.id.comic_toolbar)).getMenu().findItem(item).isVisible();
    }

    private void click(int item) {
        // Idling the main looper runs the work the click posted before the test asserts.
        shadowOf(comic).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsVignettesInIndexOrderWithNextPreviousAndPause() {
        // Vignette 14 plays first, with Previous hidden; Next then walks 11, 12 and 13.
        assertEquals(14, locution());
        assertFalse(visible(R.id.action_comic_prev));
        click(R.id.action_comic_next);
        assertEquals(11, locution());
        assertTrue(visible(R.id.action_comic_prev));
        click(R.id.action_comic_next);
        assertEquals(12, locution());
        click(R.id.action_comic_next);
        assertEquals(13, locution());
        // On the last vignette Next gives way to Quit, and stepping back restores Next.
        assertFalse(visible(R.id.action_comic_next));
        assertTrue(visible(R.id.action_comic_quit));
        click(R.id.action_comic_prev);
        assertEquals(12, locution());
        assertTrue(visible(R.id.action_comic_next));
        assertFalse(visible(R.id.action_comic_quit));

        // Pausing turns the item's title to the play string.
        click(R.id.action_comic_pause);
        Toolbar toolbar = (Toolbar) comic.findViewById(R.id.comic_toolbar);
        assertEquals(comic.getString(R.string.play), toolbar.getMenu().findItem(R.id.action_comic_pause).getTitle());
        // While paused, Next changes the vignette but hands no new source to the player.
        int sources = played.size();
        click(R.id.action_comic_next);
        assertEquals(sources, played.size());
        // Play goes on with the vignette now shown
        click(R.id.action_comic_pause);
        assertEquals(13, locution());
    }

    /**
     * Waits until comic_121.mp3 has been handed to the player exactly the given number of times.
     */
    private void waitForMusic(final int times) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(played, DataSource.toDataSource(MEDIA + "comic_121.mp3")) == times;
            }
        });
    }

    @Test
    public void musicPlaysAgainAfterAStopAndAfterAPausedRestore() throws Exception {
        // A second activity for the same comic: together with setUp's load the music count becomes
        // 2.
        ActivityController<ComicActivity> controller = Robolectric.buildActivity(ComicActivity.class, comic.getIntent()).setup();
        waitForMusic(2);
        // Paused and resumed without a stop, the music goes on: it is not loaded again
        controller.pause().resume();
        // Gives a reload 500 ms of real time and an idle looper to happen, so that the count of 2
        // shows none did.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Collections.frequency(played, DataSource.toDataSource(MEDIA + "comic_121.mp3")));
        // A full stop and restart must load the music again, making 3.
        controller.pause().stop().restart().start().resume();
        waitForMusic(3);

        Bundle paused = new Bundle();
        // A saved state with "KEY IS PLAYING" false rebuilds the player paused, and the play item
        // must then start the music, making 4.
        paused.putBoolean("KEY IS PLAYING", false);
        comic = Robolectric.buildActivity(ComicActivity.class, comic.getIntent()).setup(paused).get();
        click(R.id.action_comic_pause);
        waitForMusic(4);
    }

    @Test
    public void comicWithoutVignettesSaysItIsNotAvailable() {
        // With the vignettes of comic 121 deleted from the database, a new activity must show the
        // not-available message.
        new SQLiteHandler(comic).deleteAllVignettes(121);
        Robolectric.buildActivity(ComicActivity.class, comic.getIntent()).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(comic.getString(R.string.comic_not_available), ((TextView) dialog.findViewById(R.id.msgdialog_text)).getText().toString());
    }

    @Test
    public void streamedLocutionLoadsOffTheUiThreadAndIsReleasedWhenDone() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each MediaPlayer created from here on, in order of creation, so
        // entry 0 is the first locution's player.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // Preparation now takes 5 s on the shadow clock.
        prepareDelay = 5000;
        long start = SystemClock.uptimeMillis();
        click(R.id.action_comic_next);
        assertEquals(11, locution());
        // The shadow clock moved less than the 5 s delay during the click, so the click did not
        // wait for the source to be prepared.
        assertTrue(SystemClock.uptimeMillis() - start < 5000);

        // Loaded after 5 s, it ends 10 s later and the next vignette's locution takes over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // 16 s covers 5 s of preparation plus 10 s of audio, with 1 s to spare.
        assertEquals(12, locution());
        // The finished locution's player must have been released, reaching END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void pauseAfterTheLocutionFailedToLoad() {
        // A null active network makes the locution fail to load; pausing must still switch the
        // title to play.
        shadowOf((ConnectivityManager) comic.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.action_comic_next);
        click(R.id.action_comic_pause);
        Toolbar toolbar = (Toolbar) comic.findViewById(R.id.comic_toolbar);
        assertEquals(comic.getString(R.string.play), toolbar.getMenu().findItem(R.id.action_comic_pause).getTitle());
    }

    @Test
    public void quitDuringClosingWaitReturnsToMainAtOnce() throws Exception {
        // Three Next clicks reach vignette 13, the last one.
        for (int i = 0; i < 3; i++)
            click(R.id.action_comic_next);
        assertEquals(13, locution());

        // Wall-clock time, because the closing wait runs on a real thread, not on the shadow
        // clock.
        long start = System.currentTimeMillis();
        // The last locution ends; the closing wait must not hold the UI thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Waits until a comic thread sits in its timed wait, or until Main has already been
        // started.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return closingWaitStarted() || shadowOf(comic).peekNextStartedActivity() != null;
            }
        });
        // Quit must wake that wait: Main must start within 2 s and must be told to show contents.
        click(R.id.action_comic_quit);
        Intent main = TestSupport.waitForStarted(comic, MainActivity.class);
        long took = System.currentTimeMillis() - start;
        assertTrue("back to main after " + took + " ms", took < 2000);
        assertEquals(Config.INTENT_EXTRA_TYPE_SHOW_CONTENTS, main.getIntExtra("type", -1));
    }

    /** A thread of the comic waits, so a notify from Quit can reach it */
    private static boolean closingWaitStarted() {
        // Looks through every live thread's stack for a run frame of a ComicActivity nested class.
        // The first thread with such a frame decides the answer: true only if it is TIMED_WAITING.
        // If no thread matches, the answer is false.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith(ComicActivity.class.getName() + "$") && frame.getMethodName().equals("run"))
                    return thread.getKey().getState() == Thread.State.TIMED_WAITING;
        return false;
    }
}
