/*
 * Checks SessionManager in two ways: how updateLanguage maps the default Locale to a language code
 * and clears stored routes when that code changes, and that logOut wipes the user's profile
 * fields. Locale.getDefault is process-wide, so the field keeps the device value and tearDown puts
 * it back after every test.
 */
package com.dordanor.geapp;

import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.helper.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    /**
     * Captured when the test instance is created, before any test changes the default.
     */
    private final Locale device = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(device);
    }

    /** es/an/eu/ca are Spanish, fr French, others English; only a change of language deletes the routes */
    @Test
    public void languageFollowsTheLocaleAndItsChangeDeletesTheRoutes() throws Exception {
        TestSupport.startServer();
        // Set before the login so that the routes synced for it are in English, code 0.
        Locale.setDefault(Locale.UK);
        TestSupport.logIn();
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication());
        // The US locale is still English, so the code stays 0 and the one synced route survives.
        Locale.setDefault(Locale.US);
        session.updateLanguage();
        assertEquals(0, session.getLanguage());
        assertEquals(1, db.getAllRoutes().length);

        String[] languages = {"es", "an", "eu", "ca", "fr", "de"};
        // Parallel to languages: es, an, eu and ca give 1, fr gives 2, and de falls back to 0.
        int[] expected = {1, 1, 1, 1, 2, 0};
        for (int i = 0; i < languages.length; i++) {
            // The first step, es, moves the code from 0 to 1 and deletes the route; later steps
            // find the table already empty.
            Locale.setDefault(new Locale(languages[i]));
            session.updateLanguage();
            // The language tag is the failure message, so a wrong mapping names the locale that
            // broke it.
            assertEquals(languages[i], expected[i], session.getLanguage());
            assertEquals(0, db.getAllRoutes().length);
        }
    }

    /** Logging out forgets the user, so whoever logs in next sees none of their surname, picture or id */
    @Test
    public void logOutForgetsTheUsersSurnamePictureAndId() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.logIn("ana@geapp.example", "secret1", 7);
        session.updateSurname("Pérez");
        session.updateImage("http://media-server.example/img/ana.png", false);
        session.logOut();
        assertEquals("", session.getSurname());
        assertFalse(session.hasImage());
        // After logOut the surname reads as an empty string, there is no image, and the user id is
        // -1.
        assertEquals(-1, session.getUserId());
    }
}
