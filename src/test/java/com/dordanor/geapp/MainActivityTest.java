/*
 * Robolectric tests that drive MainActivity the way the other screens do. Each activity is built
 * from the intent TestSupport.logIn returns, then given further intents through newIntent, made by
 * toMain with a type, an id and the clear-top and single-top flags. The tests then check the
 * dialogs shown, the intents started, the point name and the content list. A SessionManager over
 * the same Application holds the city, first-route and login state shared with the activity. A GPS
 * fix stored in the shadow LocationManager stands in for the device location. After a route start
 * the main looper is idled so the point dialog appears before it is looked up.
 */
package com.dordanor.geapp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.helper.SessionManager;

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
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SessionManager session;
    /**
     * Intent returned by TestSupport.logIn; every MainActivity built by main() starts from it.
     */
    private Intent fromLogin;

    /**
     * Runs before each test, starting the server and logging in before any activity exists. The
     * SessionManager is built on the same Application the activities run in.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        fromLogin = TestSupport.logIn();
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app);
    }

    /**
     * Stores a GPS fix, stamped with the current time, as the shadow LocationManager's last known
     * location. Tests set it before whatever asks for it: building the activity, or tapping next
     * point.
     */
    private void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Builds a new MainActivity from the login intent and runs it through create, start and
     * resume. Each call gives a separate instance.
     */
    private ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class, fromLogin).setup();
    }

    /** The intent the other screens send to the main screen */
    private static Intent toMain(int type, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        // Clear-top with single-top is the pair ManualActivityTest and ProfileActivityTest expect
        // on intents going back to main.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Reads a TextView in a dialog's own layout; the id must name a TextView in that dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Starts route 1 on a main screen; the user has already seen the manual */
    private ActivityController<MainActivity> mainWithRoute() {
        // Marks the manual as already seen, so the route start goes straight to the point dialog
        // instead of opening ManualActivity.
        session.notFirstRoute();
        ActivityController<MainActivity> main = main();
        main.newIntent(toMain(Config.INTENT_EXTRA_TYPE_ROUTE_STARTED, 1));
        // Idles the main looper so work posted by the route start runs and its dialog is showing
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Builds each row view from the adapter and reads its title, giving the titles in list order.
     * An empty adapter gives an empty array.
     */
    private static String[] contents(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.main_list_contents);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = text(list.getAdapter().getView(i, null, list), R.id.row_content_title);
        return names;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String pointName(ActivityController<MainActivity> main) {
        return text(main.get().getWindow().getDecorView(), R.id.main_text_point);
    }

    /**
     * True when the next-point action is visible in the toolbar menu.
     */
    private static boolean nextPointInMenu(MainActivity main) {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.main_toolbar);
        return toolbar.getMenu().findItem(R.id.main_action_nextpoint).isVisible();
    }

    /**
     * Clicks the row using the adapter's own view, then takes the next intent the activity
     * started, or null if none. Taking it removes it from the shadow's queue, so a later tap reads
     * only its own intent.
     */
    private static Intent tapContent(MainActivity main, int row) {
        ListView list = (ListView) main.findViewById(R.id.main_list_contents);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void locationInACityStoresItAndWelcomesOnce() throws Exception {
        // With no location fix, the city stays unset (-1) and no welcome dialog is shown.
        main();
        assertEquals(-1, session.getCity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The test expects this fix to resolve to city 1, welcomed as Salamanca.
        setLocation(40.9600, -5.6700);
        MainActivity main = main().get();
        assertEquals(1, session.getCity());
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        assertEquals(app.getString(R.string.main_welcome_title), text(welcome, R.id.msgdialog_title));
        assertEquals("Welcome to Salamanca!", text(welcome, R.id.msgdialog_text));
        // The positive button leads to StoreActivity, which is awaited because the start is not
        // immediate.
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitForStarted(main, StoreActivity.class);

        // With the city already stored, a new activity shows no dialog: the latest alert dialog is
        // still the welcome one.
        main();
        assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void drawerOptionsOpenTheirScreens() {
        MainActivity main = main().get();
        ListView drawer = (ListView) main.findViewById(R.id.main_list_drawer);
        // Expected screens in drawer order. Row 0 is never tapped, so row n maps to screens[n-1].
        Class<?>[] screens = {RoutesActivity.class, StoreActivity.class, ProfileActivity.class, ShareActivity.class,
                ManualActivity.class, TermsConditionsActivity.class, LoginActivity.class};
        for (int row = 1; row <= screens.length; row++) {
            // Main must stay open through every row before the last one.
            assertFalse(main.isFinishing());
            drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[row - 1].getName(), started.getComponent().getClassName());
            // Row 3 (profile) carries "origin" = 1 and row 6 (terms) carries "ORIGIN" = 1, the
            // keys spelled differently. Every other row carries no extras.
            if (row == 3)
                assertEquals(1, started.getIntExtra("origin", -1));
            else if (row == 6)
                assertEquals(1, started.getIntExtra("ORIGIN", -1));
            else
                assertTrue(started.getExtras() == null || started.getExtras().isEmpty());
        }
        // The last row, login, logs the session out and finishes main; both are checked only after
        // the loop.
        assertFalse(session.isLoggedIn());
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstRouteGoesThroughTheManualThenAsksForTheFirstPoint() {
        ActivityController<MainActivity> main = main();
        assertTrue(session.isFirstRoute());
        // On the first route, starting route 1 opens the manual with routeid 1 instead of the
        // point dialog. It also clears the first-route flag at once.
        main.newIntent(toMain(Config.INTENT_EXTRA_TYPE_ROUTE_STARTED, 1));
        Intent manualIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), manualIntent.getComponent().getClassName());
        assertEquals(1, manualIntent.getIntExtra("routeid", -1));
        assertFalse(session.isFirstRoute());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, manualIntent).setup().get();
        Intent back = null;
        // Taps the manual's button until it starts an intent, at most 10 taps, so the test does
        // not depend on the number of manual steps.
        for (int taps = 0; back == null && taps < 10; taps++) {
            manual.findViewById(R.id.manual_button).performClick();
            back = shadowOf(manual).getNextStartedActivity();
        }
        // Handing the manual's intent back to main, then idling, shows the point dialog with the
        // new-route text.
        main.newIntent(back);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.main_welcome_title), text(dialog, R.id.pointdialog_title));
        assertEquals(app.getString(R.string.main_newroute_text), text(dialog, R.id.pointdialog_text));
    }

    @Test
    public void choosingAPointShowsItsContents() throws Exception {
        ActivityController<MainActivity> main = mainWithRoute();
        // Choose in the point dialog shows a ProgressDialog and starts ChoosePointActivity with
        // routeid 1.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pointdialog_btn_choose).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Intent choose = TestSupport.waitForStarted(main.get(), ChoosePointActivity.class);
        assertEquals(1, choose.getIntExtra("routeid", -1));

        ChoosePointActivity chooser = Robolectric.buildActivity(ChoosePointActivity.class, choose).setup().get();
        ListView points = (ListView) chooser.findViewById(R.id.chs_point_list);
        // An item click at position 2 with a null view picks the third point. The chooser's
        // started intent is then delivered back to main.
        points.performItemClick(null, 2, 2);
        main.newIntent(shadowOf(chooser).getNextStartedActivity());

        // The chooser's reply closes the progress dialog.
        assertFalse(progress.isShowing());
        assertEquals("Roman Bridge", pointName(main));
        assertEquals("This is the last stop of the route.",
                text(main.get().getWindow().getDecorView(), R.id.main_text_directions));
        assertEquals("[The bridge from the river, Sounds of the Tormes]",
                Arrays.toString(contents(main.get())));
    }

    @Test
    public void nearestPointIsShownOrElseThePointsToChooseFrom() throws Exception {
        ActivityController<MainActivity> main = mainWithRoute();
        // Closest with no fix stored falls back to ChoosePointActivity while the progress dialog
        // stays up.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pointdialog_btn_closest).performClick();
        TestSupport.waitForStarted(main.get(), ChoosePointActivity.class);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // An intent of the dismiss type on its own closes the progress dialog.
        main.newIntent(toMain(Config.INTENT_EXTRA_TYPE_DISMISS_PROGRESS_DIALOG, -1));
        assertFalse(progress.isShowing());

        // With a fix now stored, the next-point action reopens the point dialog, and closest goes
        // straight to House of Shells with its single content.
        setLocation(40.9623, -5.6652);
        shadowOf(main.get()).clickMenuItem(R.id.main_action_nextpoint);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pointdialog_btn_closest).performClick();
        assertEquals("House of Shells", pointName(main));
        assertEquals("[The legend of the shells]", Arrays.toString(contents(main.get())));
    }

    /** Image and audio open in the device's viewers: online URL, or the downloaded file once offline */
    @Test
    public void eachContentOpensItsScreenOrViewer() {
        ActivityController<MainActivity> main = main();
        MainActivity activity = main.get();
        // For point 11, row 0 is a text content opening TextContentActivity with the point title
        // and content id 111. Row 1 is an image opened by ACTION_VIEW on its online URL.
        main.newIntent(toMain(Config.INTENT_EXTRA_TYPE_POINT_SELECTED, 11));
        Intent text = tapContent(activity, 0);
        assertEquals(TextContentActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("Plaza Mayor", text.getStringExtra("title"));
        assertEquals(111, text.getIntExtra("id", -1));
        Intent image = tapContent(activity, 1);
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("image/*", image.getType());
        assertEquals(Uri.parse("http://media-server.example/img/image_112.png"), image.getData());

        main.newIntent(toMain(Config.INTENT_EXTRA_TYPE_POINT_SELECTED, 12));
        // Point 12's first content is a comic, passed as "comicId".
        assertEquals(121, tapContent(activity, 0).getIntExtra("comicId", -1));

        // Marking content 132 offline under this file name makes its audio open from that file in
        // the files dir instead of online.
        new SQLiteHandler(app).setContentOffline("file_content_132.mp3", 132);
        main.newIntent(toMain(Config.INTENT_EXTRA_TYPE_POINT_SELECTED, 13));
        Intent video = tapContent(activity, 0);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(131, video.getIntExtra("id", -1));
        Intent audio = tapContent(activity, 1);
        assertEquals(Intent.ACTION_VIEW, audio.getAction());
        assertEquals("audio/*", audio.getType());
        assertEquals(Uri.fromFile(new File(app.getFilesDir(), "file_content_132.mp3")), audio.getData());
    }

    @Test
    public void backFromAContentShowsTheContentsAndNextPointIsInTheMenuOnlyDuringARoute() {
        session.notFirstRoute();
        ActivityController<MainActivity> main = main();
        MainActivity activity = main.get();
        // Before any route the next-point action is hidden; starting route 1 shows it.
        assertFalse(nextPointInMenu(activity));
        main.newIntent(toMain(Config.INTENT_EXTRA_TYPE_ROUTE_STARTED, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextPointInMenu(activity));

        main.newIntent(toMain(Config.INTENT_EXTRA_TYPE_POINT_SELECTED, 11));
        Intent open = tapContent(activity, 0);
        // Main is paused and stopped as when the text screen covers it. It is then restarted
        // through newIntent, so the content list must survive a stop.
        main.pause().stop();
        TextContentActivity text = Robolectric.buildActivity(TextContentActivity.class, open).setup().get();
        // Up on the text screen starts the intent back to main, which is delivered through
        // newIntent.
        shadowOf(text).clickMenuItem(android.R.id.home);
        main.newIntent(shadowOf(text).getNextStartedActivity()).restart().start().resume();
        assertEquals("[History of the square, The square at night]", Arrays.toString(contents(activity)));

        // During a route the next-point action opens the next-point dialog.
        shadowOf(activity).clickMenuItem(R.id.main_action_nextpoint);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.main_nextpoint_title), text(dialog, R.id.pointdialog_title));
    }

    @Test
    public void startedRouteAndShownPointComeBackWhenTheScreenIsRecreated() throws Exception {
        ActivityController<MainActivity> main = mainWithRoute();
        main.newIntent(toMain(Config.INTENT_EXTRA_TYPE_POINT_SELECTED, 11));
        // Recreate destroys the activity and rebuilds it from its saved instance state. The route
        // and point 11 must both come back.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Plaza Mayor", pointName(main));
        assertEquals("[History of the square, The square at night]", Arrays.toString(contents(main.get())));
        assertTrue(nextPointInMenu(main.get()));

        // The restored route id still reaches the chooser as routeid 1.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pointdialog_btn_choose).performClick();
        Intent choose = TestSupport.waitForStarted(main.get(), ChoosePointActivity.class);
        assertEquals(1, choose.getIntExtra("routeid", -1));
    }
}
