/*
 * Checks where the Up button of TermsConditionsActivity leads: back to RegisterActivity when it is
 * opened from the sign-up form's terms link, and to MainActivity when the ORIGIN extra is 1. up()
 * opens the screen with a given intent, clicks home, requires CLEAR_TOP on the next started intent
 * and returns its class.
 */
package com.dordanor.geapp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsConditionsActivityTest {

    /** Opened from the sign-up form Up returns there; opened from the main screen (ORIGIN 1) it returns to main */
    @Test
    public void upGoesBackToItsOrigin() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.register_text_tyc).performClick();
        // Uses the real intent RegisterActivity starts, skipping any other started intents, so the
        // extras are whatever the sign-up form sets.
        Intent fromRegister = TestSupport.waitForStarted(register, TermsConditionsActivity.class);
        assertEquals(RegisterActivity.class, up(fromRegister));

        Intent fromMain = new Intent(RuntimeEnvironment.getApplication(), TermsConditionsActivity.class);
        assertEquals(MainActivity.class, up(fromMain.putExtra("ORIGIN", 1)));
    }

    private static Class<?> up(Intent intent) throws Exception {
        TermsConditionsActivity terms = Robolectric.buildActivity(TermsConditionsActivity.class, intent).setup().get();
        shadowOf(terms).clickMenuItem(android.R.id.home);
        Intent next = shadowOf(terms).getNextStartedActivity();
        // Only the CLEAR_TOP bit is masked out and checked; other flags on the intent are allowed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Class.forName(next.getComponent().getClassName());
    }
}
