/*
 * Robolectric tests of the point picker opened for route 1, after the stub server is started and a
 * user is logged in. The helpers read what the list shows, find the search field, and tap a row,
 * returning the intent that the tap starts. The tests check that the route's points are listed in
 * order and that a pick goes back to MainActivity. They also check the back press, the word
 * search, and that the list and any open search come back after a recreate or after a parcelled
 * saved state.
 */
package com.dordanor.geapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.model.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoosePointActivityTest {
    /**
     * Reassigned by the parcel test, so the helpers always read the newest activity.
     */
    private ActivityController<ChoosePointActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoosePointActivity.class);
        // The tests expect route 1 to hold exactly the three points Plaza Mayor, House of Shells
        // and Roman Bridge.
        intent.putExtra("routeid", 1);
        controller = Robolectric.buildActivity(ChoosePointActivity.class, intent).setup();
    }

    private ListView list() {
        return (ListView) controller.get().findViewById(R.id.chs_point_list);
    }

    /**
     * Collects the adapter's items into a list so that List.toString gives "[a, b, c]", or "[]"
     * when the filter keeps nothing.
     */
    private String shown() {
        ListAdapter adapter = list().getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(adapter.getItem(i));
        return names.toString();
    }

    private EditText search() {
        return (EditText) controller.get().findViewById(R.id.search_bar_text);
    }

    /**
     * The view is null and both position and id are the row. getNextStartedActivity hands out each
     * started intent only once.
     */
    private Intent pick(int row) {
        list().performItemClick(null, row, row);
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void listsTheRoutePointsInOrderAndTellsMainThePick() {
        assertEquals("[Plaza Mayor, House of Shells, Roman Bridge]", shown());
        // Row 1 is House of Shells, whose point id the MainActivity intent must carry as 12.
        Intent picked = pick(1);
        assertEquals(MainActivity.class.getName(), picked.getComponent().getClassName());
        assertEquals(Config.INTENT_EXTRA_TYPE_POINT_SELECTED, picked.getIntExtra("type", -1));
        assertEquals(12, picked.getIntExtra("id", -1));
        // The flags are compared whole, so any extra flag makes the test fail.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, picked.getFlags());

        // Going back must also start an activity, one that tells Main to dismiss its progress
        // dialog.
        controller.get().onBackPressed();
        Intent back = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Config.INTENT_EXTRA_TYPE_DISMISS_PROGRESS_DIALOG, back.getIntExtra("type", -1));
    }

    /** Every word of the query must be in the name, in any order and case; extra spaces don't count */
    @Test
    public void searchKeepsThePointsHoldingEveryWord() {
        // The search bar is opened from the menu before any text is typed.
        shadowOf(controller.get()).clickMenuItem(R.id.action_search);
        // A single "o" is in all three names, so nothing is filtered out.
        search().setText("o");
        assertEquals("[Plaza Mayor, House of Shells, Roman Bridge]", shown());
        search().setText("MAYOR plaza");
        assertEquals("[Plaza Mayor]", shown());
        // Each word is in some name, but no name holds both, so the words combine as AND, not OR.
        search().setText("house bridge");
        assertEquals("[]", shown());
        // The double space makes no empty word. "ro" and "bri" are both in Roman Bridge only.
        search().setText("ro  bri");
        assertEquals("[Roman Bridge]", shown());
        search().setText("");
        assertEquals("[Plaza Mayor, House of Shells, Roman Bridge]", shown());

        search().setText("shell");
        // Closing the search while "shell" is still typed brings back the full list.
        shadowOf(controller.get()).clickMenuItem(R.id.action_search);
        assertEquals("[Plaza Mayor, House of Shells, Roman Bridge]", shown());
    }

    @Test
    public void anOpenSearchSurvivesARestoreFromSavedState() {
        shadowOf(controller.get()).clickMenuItem(R.id.action_search);
        search().setText("bridge");
        // recreate saves the state and restores it within the same process, without going through
        // a Parcel.
        controller.recreate();

        assertEquals("bridge", search().getText().toString());
        assertEquals("[Roman Bridge]", shown());
        // Row 0 of the filtered list is Roman Bridge, id 13, so a tap's position counts within the
        // filtered rows.
        assertEquals(13, pick(0).getIntExtra("id", -1));
    }

    /** After the process was killed the state comes back from a parcel, where the points are a Parcelable[] */
    @Test
    public void theListComesBackFromAParcelledState() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Point's class loader lets the Bundle rebuild the Parcelable points read from the parcel.
        Bundle restored = parcel.readBundle(Point.class.getClassLoader());
        // The restored Bundle is handed to a new activity as its saved instance state.
        controller = Robolectric.buildActivity(ChoosePointActivity.class, controller.getIntent()).setup(restored);

        assertEquals("[Plaza Mayor, House of Shells, Roman Bridge]", shown());
    }
}
