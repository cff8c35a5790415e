package com.dordanor.geapp;

import android.content.Intent;
import android.widget.TextView;

import com.dordanor.geapp.helper.BackgroundDownloader;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.helper.SessionManager;
import com.dordanor.geapp.model.Route;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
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
        assertEquals(2, db.getAllCities().length);
        Route route = db.getRoute(1, true);
        assertEquals(3, route.getPoints().length);
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundDownloader.class.getName(), download.getComponent().getClassName());
    }
}
