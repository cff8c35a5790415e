/*
 * Tests how RESTHandler hands replies over, through broadcasts on Config.REST_INTENT collected in
 * order by a receiver registered after the server start and login. A long city-routes reply comes
 * as the name of a file in the files dir, with "infile" set. A short user-routes reply comes
 * inline in "response". When a directory blocks the file, the long reply yields only an error
 * broadcast.
 */
package com.dordanor.geapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.RESTHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RESTHandlerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /** The REST broadcasts, in order */
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.logIn();
        // Every broadcast on REST_INTENT is appended to replies, so index 0 is the first reply of
        // the test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter(Config.REST_INTENT));
    }

    /** Replies over 1000 characters go to file_city_<c> in the files dir; short ones stay in the extra */
    @Test
    public void longRoutesReplyIsHandedOverInAFile() throws Exception {
        new RESTHandler(app).getCityRoutes(1);
        TestSupport.waitFor(() -> replies.size() == 1);
        Intent reply = replies.get(0);
        assertTrue(reply.getBooleanExtra("infile", false));
        assertEquals("file_city_1", reply.getStringExtra("response"));
        File file = new File(app.getFilesDir(), "file_city_1");
        // The file holds the full JSON reply, here with four routes.
        JSONObject routes = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(4, routes.getJSONArray("routes").length());

        // User 2's reply is short, so it stays inline with "infile" false and an empty routes
        // array.
        new RESTHandler(app).getUserRoutes(2);
        TestSupport.waitFor(() -> replies.size() == 2);
        assertFalse(replies.get(1).getBooleanExtra("infile", true));
        assertEquals(0, new JSONObject(replies.get(1).getStringExtra("response")).getJSONArray("routes").length());
    }

    /** A long reply that can't be written to its file is reported as an error alone, with no success after it */
    @Test
    public void longReplyThatCannotBeStoredIsOnlyAnError() throws Exception {
        // A folder in the way makes writing the file fail
        assertTrue(new File(app.getFilesDir(), "file_city_1").mkdir());
        new RESTHandler(app).getCityRoutes(1);
        TestSupport.waitFor(() -> replies.size() >= 1);
        new RESTHandler(app).getUserRoutes(1);
        TestSupport.waitFor(() -> replies.size() >= 2);
        // Exactly two broadcasts after both waits shows the failed city request sent no success
        // after its error. Both replies carry REST_ERROR.
        assertEquals(2, replies.size());
        for (Intent reply : replies)
            assertEquals(Config.REST_ERROR, reply.getIntExtra("status", 0));
    }
}
