/*
 * Tests of what BackgroundDownloader does with route 1 after login. A full run copies each file of
 * the route from the server's media folder into the app's files directory under its offline name,
 * flags each file in SQLite and marks the route offline. With the server stopped, the route stays
 * online and only the flag set beforehand remains. runDownload takes the service intent the login
 * left queued and calls onHandleIntent directly, so the work is done before the route is read
 * back.
 */
package com.dordanor.geapp.helper;

import android.app.Application;
import android.content.Intent;

import com.dordanor.geapp.TestSupport;
import com.dordanor.geapp.model.Content;
import com.dordanor.geapp.model.Point;
import com.dordanor.geapp.model.Route;
import com.dordanor.geapp.model.Vignette;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that a test can stop the server before the download runs.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn();
    }

    /** Runs the download the login asked for (route 1, the user's only one) */
    private Route runDownload() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The queued intent must ask for route 1 in its "id" extra.
        assertEquals(1, intent.getIntExtra("id", -1));
        // onHandleIntent is called on the test thread rather than through startCommand, so the
        // download is finished when this returns.
        Robolectric.buildService(BackgroundDownloader.class, intent).create().get().onHandleIntent(intent);
        return new SQLiteHandler(app).getRoute(1, true);
    }

    @Test
    public void downloadsRouteFilesAndMarksThemOffline() throws Exception {
        Route route = runDownload();
        // offline name in getFilesDir(), then the stand-in server's file it holds
        String[] files = {"route_thumbnail_1.png", "img/route_1.png",
            "text_image_111.jpg", "img/text_111.png", "file_content_112.png", "img/image_112.png",
            "music_comic_121.mp3", "audio/comic_121.mp3",
            "image_vignette_14.jpg", "img/vignette_14.png", "locution_vignette_14.mp3", "audio/locution_14.mp3",
            "image_vignette_11.jpg", "img/vignette_11.png", "locution_vignette_11.mp3", "audio/locution_11.mp3",
            "image_vignette_12.jpg", "img/vignette_12.png", "locution_vignette_12.mp3", "audio/locution_12.mp3",
            "image_vignette_13.jpg", "img/vignette_13.png", "locution_vignette_13.mp3", "audio/locution_13.mp3",
            "file_content_131.mp4", "video/video_131.mp4", "file_content_132.mp3", "audio/audio_132.mp3"};
        List<String> names = new ArrayList<>();
        // Entries come in pairs, so the loop steps by two. For i = 0 it compares
        // route_thumbnail_1.png in the files directory with media/img/route_1.png byte for byte,
        // and a mismatch is reported under the offline name.
        for (int i = 0; i < files.length; i += 2) {
            names.add(files[i]);
            assertArrayEquals(files[i], Files.readAllBytes(new File("stubs/server/media", files[i + 1]).toPath()),
                    Files.readAllBytes(new File(app.getFilesDir(), files[i]).toPath()));
        }
        // Lists compare in order, so the names in files must follow the order offlineNames walks
        // the route.
        assertEquals(names, offlineNames(route));
        assertTrue(route.isRouteOffline());
    }

    /** An earlier run got the thumbnail; now the server is gone and the contents fail */
    @Test
    public void failedDownloadLeavesRouteOnline() {
        // The thumbnail is flagged as if an earlier run had got it. Stopping the server then makes
        // every fetch of this run fail.
        new SQLiteHandler(app).updateRouteImage(1, "route_thumbnail_1.png");
        server.stop();
        Route route = runDownload();
        assertFalse(route.isRouteOffline());
        // The flag set beforehand survives the failed run, and no new flag is added.
        assertEquals(Arrays.asList("route_thumbnail_1.png"), offlineNames(route));
    }

    /** The offline names SQLite holds for the route's files, each only where its flag is set */
    private static List<String> offlineNames(Route r) {
        // Names are collected in a fixed order: the route image first, then for each point and
        // content the extra, the data, and each vignette's image and locution. A content with null
        // vignettes is treated as having none.
        List<String> names = new ArrayList<>();
        if (r.isImageOffline())
            names.add(r.getImageOffline());
        for (Point p : r.getPoints())
            for (Content c : p.getContents()) {
                if (c.isExtraOffline())
                    names.add(c.getExtraOffline());
                if (c.isDataOffline())
                    names.add(c.getDataOffline());
                for (Vignette v : c.getVignettes() == null ? new Vignette[0] : c.getVignettes()) {
                    if (v.isImageOffline())
                        names.add(v.getImageOffline());
                    if (v.isLocutionOffline())
                        names.add(v.getLocutionOffline());
                }
            }
        return names;
    }
}
