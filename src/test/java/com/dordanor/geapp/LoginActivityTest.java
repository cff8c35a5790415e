/*
 * Robolectric tests of the email login screen against the stub server, which is started before
 * each test. They check that a good login stores two cities and route 1 with its three points,
 * marks the session as logged in and starts the BackgroundDownloader service. They check that
 * missing fields, wrong credentials, an unvalidated account and a lost network each show their
 * message. They also check that a stored session goes straight to Main, and that a required update
 * opens the store. text and waitForMessage are static so FacebookLoginTest can reuse them.
 */
package com.dordanor.geapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.dordanor.geapp.helper.BackgroundDownloader;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.helper.SessionManager;
import com.dordanor.geapp.model.Route;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void logInSyncsCitiesAndRoutesThenOpensMain() throws Exception {
        TestSupport.logIn();

        SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication());
        // The route must come back holding three points.
        assertEquals(2, db.getAllCities().length);
        Route route = db.getRoute(1, true);
        assertEquals(3, route.getPoints().length);
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        // The first service started after login must be the downloader.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundDownloader.class.getName(), download.getComponent().getClassName());
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A blank email counts as missing, just like an empty password, and each gets its own
        // warning.
        TestSupport.typeLogin(login, " ", "");
        assertEquals(login.getString(R.string.login_email_missing), text(login, R.id.login_text_mailwarning));
        assertEquals(login.getString(R.string.login_password_missing), text(login, R.id.login_text_passwordwarning));

        // A wrong password and an unvalidated account each get their own message in the general
        // text.
        TestSupport.typeLogin(login, TestSupport.EMAIL, "wrong");
        waitForMessage(login, R.string.login_error_credentials);
        TestSupport.typeLogin(login, "pending@geapp.example", "secret2");
        waitForMessage(login, R.string.login_error_validation);

        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the login must stop at the no-internet message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.typeLogin(login, TestSupport.EMAIL, TestSupport.PASSWORD);
        waitForMessage(login, R.string.no_internet);
        // None of the failed attempts may have started an activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedSessionLogsInAtStart() throws Exception {
        TestSupport.logIn();
        // A new LoginActivity with a stored session must go to Main without anything being typed.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitForStarted(again, MainActivity.class);
    }

    @Test
    public void requiredUpdateOpensTheStore() throws Exception {
        // The property is set only around the server restart and cleared in finally even if the
        // start fails, so later tests see no minimum version.
        System.setProperty("stub.minVersion", "2");
        try {
            TestSupport.startServer();
        } finally {
            System.clearProperty("stub.minVersion");
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.typeLogin(login, TestSupport.EMAIL, TestSupport.PASSWORD);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.login_update_required_text),
                ((TextView) dialog.findViewById(R.id.msgdialog_text)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Either the market scheme or the store's web page is accepted, for the app's package. The
        // data string doubles as the failure message.
        assertTrue(store.getDataString(), store.getDataString().matches(
                "(market://|https://play\\.google\\.com/store/apps/)details\\?id=com\\.dordanor\\.geapp"));
    }

    static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the general message text equals the given string resource.
     */
    static void waitForMessage(final LoginActivity login, int message) throws Exception {
        final String expected = login.getString(message);
        TestSupport.waitFor(() -> expected.equals(text(login, R.id.login_text_general)));
    }
}
