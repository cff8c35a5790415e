/*
 * Drives RoutesActivity under Robolectric against the stub server, with the user logged in by
 * setUp. The first test opens the screen before any city is stored and expects the empty-routes
 * dialog. It then sets a GPS fix so MainActivity stores city 1, reopens the list, and checks the
 * single row and the intent a tap sends back to MainActivity. The second test runs the service
 * intent started after the main screen opens through BackgroundDownloader. It polls the database
 * until route 1 is offline, then checks the row shows the saved thumbnail.
 */
package com.dordanor.geapp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.BackgroundDownloader;
import com.dordanor.geapp.helper.SQLiteHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server has to be running before logIn, because the login goes through LoginActivity
        // and syncs its data from that server.
        TestSupport.startServer();
        TestSupport.logIn();
        app = RuntimeEnvironment.getApplication();
    }

    /** The user stands in Salamanca when the main screen opens, which stores city 1 */
    private void enterSalamanca() throws Exception {
        // Robolectric's LocationManager shadow hands this fix back as the last known GPS location,
        // so it must be set before MainActivity is built.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.9650);
        location.setLongitude(-5.6640);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // setup() runs create, start and resume, so city 1 is already stored when this call
        // returns.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Builds the row straight from the adapter with no view to recycle, so a row can be inspected
     * without a layout pass.
     */
    private static View row(RoutesActivity routes, int position) {
        ListView list = (ListView) routes.findViewById(R.id.routes_list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void theCityRoutesAreListedAndATapStartsOne() throws Exception {
        Robolectric.buildActivity(RoutesActivity.class).setup();
        // No city is stored yet, so the screen opens the empty-routes dialog; getLatestAlertDialog
        // returns the last dialog Robolectric saw created.
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(empty.isShowing());
        assertEquals(app.getString(R.string.routes_empty_title),
                ((TextView) empty.findViewById(R.id.msgdialog_title)).getText().toString());

        enterSalamanca();
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        ListView list = (ListView) routes.findViewById(R.id.routes_list);
        // City 1 has exactly one route in the server's data, so the list holds exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Salamanca at a glance",
                ((TextView) row(routes, 0).findViewById(R.id.routes_row_title)).getText().toString());
        // Position 0 with id 0 reaches the list's item click listener just as a real tap on the
        // first row would.
        list.performItemClick(row(routes, 0), 0, 0);
        Intent start = shadowOf(routes).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(Config.INTENT_EXTRA_TYPE_ROUTE_STARTED, start.getIntExtra("type", -1));
        assertEquals(1, start.getIntExtra("id", -1));
        // Exact equality, so the intent may carry no flags beyond these two.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, start.getFlags());
    }

    @Test
    public void aDownloadedRouteShowsItsOfflineThumbnail() throws Exception {
        enterSalamanca();
        // Opening the main screen leaves a started service recorded; that intent is taken as the
        // download request for route 1.
        Intent download = shadowOf(app).getNextStartedService();
        // Runs the service in this thread with start flags 0 and start id 1.
        Robolectric.buildService(BackgroundDownloader.class, download).create().startCommand(0, 1);
        final SQLiteHandler db = new SQLiteHandler(app);
        // The download finishes on other threads; waitFor idles the main looper and polls every 20
        // ms, failing after 15 s.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.getRoute(1, false).isRouteOffline();
            }
        });
        // The thumbnail file is named after the route id, so route 1 gives route_thumbnail_1.png
        // in the app's files directory.
        assertTrue(new File(app.getFilesDir(), "route_thumbnail_1.png").isFile());

        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        ImageView thumbnail = (ImageView) row(routes, 0).findViewById(R.id.routes_row_offline_thumbnail);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // The row must show a decoded bitmap, not just a visible empty ImageView.
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }
}
