/*
 * Tests password recovery through the test server, which is started before each test. A known
 * email, sent from a screen that was paused and resumed, gives one success dialog, and its button
 * leads to LoginActivity. An unknown email hides the send button until the reply, then shows the
 * error warning and no dialog. The send and warning helpers fill the email field, click the button
 * and read the warning text.
 */
package com.dordanor.geapp;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void knownEmailIsSentThenBackToLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btn_forgot_password).performClick();
        // The recovery screen is built from the intent the login screen started, then paused and
        // resumed before sending. The later single-dialog check covers that path.
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class,
                TestSupport.waitForStarted(login, PasswordRecoveryActivity.class)).setup().pause().resume().get();
        // An email of only a space is refused on the screen with the missing-email warning.
        send(recovery, " ");
        assertEquals(recovery.getString(R.string.login_email_missing), warning(recovery));

        send(recovery, TestSupport.EMAIL);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(recovery.getString(R.string.passwd_success_sending),
                ((TextView) dialog.findViewById(R.id.msgdialog_text)).getText().toString());
        // Paused and resumed before, the reply still gives one dialog
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(recovery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownEmailGivesTheFormBackWithAMessage() throws Exception {
        final PasswordRecoveryActivity recovery =
                Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().get();
        send(recovery, "nobody@geapp.example");
        final View button = recovery.findViewById(R.id.passw_btn_recovery);
        // The button is hidden while the request is out; its return to VISIBLE marks the reply.
        assertEquals(View.INVISIBLE, button.getVisibility());
        TestSupport.waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(recovery.getString(R.string.passwd_error_sending), warning(recovery));
    }

    private static void send(PasswordRecoveryActivity recovery, String email) {
        ((EditText) recovery.findViewById(R.id.passw_edit_email)).setText(email);
        recovery.findViewById(R.id.passw_btn_recovery).performClick();
    }

    private static String warning(PasswordRecoveryActivity recovery) {
        return ((TextView) recovery.findViewById(R.id.passw_text_mailwarning)).getText().toString();
    }
}
