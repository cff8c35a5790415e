/*
 * Tests RegisterActivity against the test server. The form is checked one rule at a time: each
 * empty field in FIELDS order, then passwords that differ, then the unticked terms box, each with
 * its own warning. A valid sign-up stores the name in the session and starts LoginActivity once,
 * with the login type, email and password, and that login screen then reaches MainActivity. An
 * email already known to the server gives the already-exists warning.
 */
package com.dordanor.geapp;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * Form fields in the order the screen checks them; values and warnings in the tests line up
     * index for index.
     */
    private static final int[] FIELDS = {R.id.register_edit_name, R.id.register_edit_surname,
            R.id.register_edit_email, R.id.register_edit_password, R.id.register_edit_password2};

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /** Each empty field, different passwords and the unticked terms are refused in turn */
    @Test
    public void formChecksThenSignUpBackToLoginWhichLogsIn() throws Exception {
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity start = first.get();
        start.findViewById(R.id.login_btn_register).performClick();
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class,
                TestSupport.waitForStarted(start, RegisterActivity.class)).setup();
        // The login screen finished itself; its receiver goes with it
        first.pause().stop().destroy();
        RegisterActivity register = controller.get();
        String[] values = {"Eva", "Gil", "eva@geapp.example", "pw1", "pw2"};
        int[] warnings = {R.string.register_error_name, R.string.register_error_surname,
                R.string.register_error_email, R.string.register_error_passwd1, R.string.register_error_passwd2};
        // Each click shows the warning for the first empty field, which is then filled. So warning
        // i is expected while fields 0 to i-1 are filled.
        for (int i = 0; i < FIELDS.length; i++) {
            register.findViewById(R.id.register_btn).performClick();
            assertEquals(register.getString(warnings[i]), warning(register));
            ((EditText) register.findViewById(FIELDS[i])).setText(values[i]);
        }
        // All fields are filled, but "pw1" and "pw2" differ.
        register.findViewById(R.id.register_btn).performClick();
        assertEquals(register.getString(R.string.register_error_passwd_match), warning(register));
        ((EditText) register.findViewById(R.id.register_edit_password2)).setText("pw1");
        register.findViewById(R.id.register_btn).performClick();
        assertEquals(register.getString(R.string.register_error_tyc), warning(register));
        register.findViewById(R.id.register_check_tyc).performClick();
        // Covered for a moment (paused, not stopped): the reply must still be handled once
        controller.pause().resume();
        register.findViewById(R.id.register_btn).performClick();

        // Success starts LoginActivity exactly once: nothing else is waiting after it. It carries
        // the login type, the email and the password.
        Intent back = TestSupport.waitForStarted(register, LoginActivity.class);
        assertNull(shadowOf(register).getNextStartedActivity());
        assertEquals(Config.RESPONSE_TYPE_LOGIN, back.getIntExtra("type", -1));
        assertEquals("eva@geapp.example", back.getStringExtra("email"));
        assertEquals("pw1", back.getStringExtra("password"));
        assertEquals("Eva", new SessionManager(RuntimeEnvironment.getApplication()).getName());
        // The register screen is stopped first; the login screen built from the returned intent
        // then logs in and starts MainActivity.
        controller.pause().stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        TestSupport.waitForStarted(login, MainActivity.class);
    }

    @Test
    public void existingEmailShowsItsError() throws Exception {
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String[] values = {"Tess", "Ter", TestSupport.EMAIL, "pw", "pw"};
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) register.findViewById(FIELDS[i])).setText(values[i]);
        register.findViewById(R.id.register_check_tyc).performClick();
        register.findViewById(R.id.register_btn).performClick();
        final String exists = register.getString(R.string.register_error_already_exists);
        // The already-exists warning arrives only after the server replies, so the test waits for
        // it instead of reading it at once.
        TestSupport.waitFor(() -> exists.equals(warning(register)));
    }

    private static String warning(RegisterActivity register) {
        return ((TextView) register.findViewById(R.id.register_text_warning)).getText().toString();
    }
}
