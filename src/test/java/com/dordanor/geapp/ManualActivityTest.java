/*
 * Steps ManualActivity, opened with no intent extras, through every title in
 * R.array.manual_titles. On each step it checks the title shown, that the button reads "finish"
 * only on the last step, and that nothing is started before the end. After the last click the
 * screen must go back to MainActivity with no "type" extra and the clear-top and single-top flags.
 */
package com.dordanor.geapp;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {

    /** Opened from the drawer (no route): the last step goes back to main; with a route see MainActivityTest */
    @Test
    public void stepsThroughTheManualThenGoesBackToMain() {
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        TextView title = (TextView) manual.findViewById(R.id.manual_title);
        Button button = (Button) manual.findViewById(R.id.manual_button);
        String finish = manual.getString(R.string.manual_finish);
        String[] titles = manual.getResources().getStringArray(R.array.manual_titles);
        for (int step = 0; step < titles.length; step++) {
            assertEquals(titles[step], title.getText().toString());
            // The button text equals manual_finish exactly when step is the last index. With 3
            // titles, that is only step 2.
            assertEquals(step == titles.length - 1, finish.equals(button.getText().toString()));
            assertNull(shadowOf(manual).getNextStartedActivity());
            button.performClick();
        }
        Intent back = shadowOf(manual).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.hasExtra("type"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }
}
