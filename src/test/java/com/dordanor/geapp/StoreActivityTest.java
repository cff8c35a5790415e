/*
 * Drives StoreActivity against the stub server after a login, with city 1 stored. It covers the
 * order and filtering of the sale list, buying a free route or a free pack, the refusal of a paid
 * route, and the dialogs for no city or nothing left to sell. Rows are read by binding
 * RecyclerView holders directly, and purchases are confirmed in the shadowed AlertDialog. The
 * server's REST paths are queried over the proxy to compare what it records. The shown field keeps
 * a single StoreActivity alive: opening the store again destroys the previous one.
 */
package com.dordanor.geapp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dordanor.geapp.helper.BackgroundDownloader;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.helper.SessionManager;
import com.dordanor.geapp.model.Route;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SQLiteHandler db;
    /**
     * The store currently open, or null before the first open in a test.
     */
    private ActivityController<StoreActivity> shown;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.logIn();
        db = new SQLiteHandler(app);
        // The store lists the routes of the stored city, so city 1 is set before any store opens.
        new SessionManager(app).updateCity(1);
        // Drains the services the login started, so nextDownload and the assertNull checks only
        // see what the store starts.
        while (shadowOf(app).getNextStartedService() != null)
            continue; // past the login's downloads
    }

    @Test
    public void listsDemosFirstThenPacksAndLeavesOutPacksHoldingAnOwnedRoute() throws Exception {
        db.delete(db.getRoute(1, false)); // the demo, gone from the device, is for sale again
        assertEquals("[Demo Salamanca at a glance, Pack Free walks, Guide Golden stones, "
                + "Legends Legends of the old town, Historical The University and its secrets]",
                rows(openStore()).toString());

        // Owning route 3 removes its own row and the row of the pack that holds it, while route 2
        // still sells on its own.
        db.insert(serverRoute(3), 1); // route 3 of pack 91 owned
        assertEquals("[Demo Salamanca at a glance, Guide Golden stones, Historical The University and its secrets]",
                rows(openStore()).toString());
    }

    @Test
    public void buyingFreeRouteRecordsStoresAndDownloadsIt() throws Exception {
        StoreActivity store = openStore();
        // Route 1 is owned after the login, so no demo row is shown and row 1 is route 2.
        assertEquals("Guide Golden stones", rows(store).get(1));
        buy(store, 1);
        assertEquals(app.getString(R.string.store_success_text), dialogText());
        // The stored route comes with its points; route 2 has two.
        assertEquals(2, db.getRoute(2, true).getPoints().length);
        assertEquals(2, nextDownload());
        // Exactly one download was started, for route 2.
        assertNull(shadowOf(app).getNextStartedService());
        // The server now records route 2 next to route 1, which the user owned before.
        assertEquals("[1, 2]", ownedOnServer());
    }

    @Test
    public void buyingFreePackStoresBothRoutes() throws Exception {
        StoreActivity store = openStore();
        assertEquals("Pack Free walks", rows(store).get(0));
        buy(store, 0);
        assertEquals(app.getString(R.string.store_success_pack), dialogText());
        assertNotNull(db.getRoute(2, true));
        assertNotNull(db.getRoute(3, true));
        // A pack starts one download per route, here route 2 and then route 3.
        assertEquals(2, nextDownload());
        assertEquals(3, nextDownload());
        assertEquals("[1, 2, 3]", ownedOnServer());
    }

    @Test
    public void paidRouteIsRefused() throws Exception {
        StoreActivity store = openStore();
        assertEquals("Historical The University and its secrets", rows(store).get(3));
        buy(store, 3);
        // A refused purchase shows the connection_error dialog, stores nothing, starts no download
        // and leaves the server's record unchanged.
        assertEquals(app.getString(R.string.connection_error), dialogText());
        assertNull(db.getRoute(4, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("[1]", ownedOnServer());
    }

    @Test
    public void noCityOrNoRoutesLeftShowTheirDialogs() throws Exception {
        // City -1 means no city, which opens the store_nocity_text dialog.
        new SessionManager(app).updateCity(-1);
        open();
        assertEquals(app.getString(R.string.store_nocity_text), dialogText());

        new SessionManager(app).updateCity(1);
        // With routes 2 to 4 owned alongside route 1, nothing in city 1 is left to sell.
        for (int id = 2; id <= 4; id++)
            db.insert(serverRoute(id), 1);
        open();
        // This dialog only appears after the list has loaded off the main thread, so it is polled
        // rather than read at once.
        TestSupport.waitFor(() -> app.getString(R.string.store_noroutes_text).equals(dialogText()));
    }

    /** Leaves the store shown, if any, and opens it again */
    private StoreActivity open() {
        if (shown != null)
            shown.pause().stop().destroy();
        shown = Robolectric.buildActivity(StoreActivity.class).setup();
        return shown.get();
    }

    /** Opens the store and waits for its list */
    private StoreActivity openStore() throws Exception {
        final StoreActivity store = open();
        // The adapter is only set once the list has loaded from the server, so a non-null adapter
        // means the rows are ready.
        TestSupport.waitFor(() -> list(store).getAdapter() != null);
        return store;
    }

    private static RecyclerView list(StoreActivity store) {
        return (RecyclerView) store.findViewById(R.id.store_list);
    }

    /** A row as the adapter shows it */
    private static View row(StoreActivity store, int position) {
        RecyclerView.Adapter adapter = list(store).getAdapter();
        // View type 0 for every row; the holder is created and bound by hand without a layout of
        // the RecyclerView.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(store), 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** "type title" of each row */
    private static List<String> rows(StoreActivity store) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(store).getAdapter().getItemCount(); i++) {
            View row = row(store, i);
            rows.add(((TextView) row.findViewById(R.id.store_row_type)).getText() + " "
                    + ((TextView) row.findViewById(R.id.store_row_title)).getText());
        }
        return rows;
    }

    /** Taps the row's buy button, confirms and waits for the answer */
    private static void buy(StoreActivity store, int position) throws Exception {
        row(store, position).findViewById(R.id.store_row_buy).performClick();
        // The confirmation is the latest dialog right after the tap on the buy button.
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until another dialog replaces the confirmation, meaning the purchase's answer has
        // arrived.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no dialog, or when the dialog has no msgdialog_text view.
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.msgdialog_text);
        return text == null ? null : text.getText().toString();
    }

    private int nextDownload() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundDownloader.class.getName(), intent.getComponent().getClassName());
        // Gives -1 when the intent has no id extra.
        return intent.getIntExtra("id", -1);
    }

    private static JSONObject get(String path) throws Exception {
        // The host is reached through the proxy properties set by startServer; the \A delimiter
        // makes next() return the whole body as one token.
        try (Scanner in = new Scanner(new URL("http://geapp.example/REST/v1" + path).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** A route of city 1 as the stand-in server serves it, in English */
    private static Route serverRoute(int id) throws Exception {
        JSONArray routes = get("/language/0/city/1/routes").getJSONArray("routes");
        // The loop has no end check: an id missing from the list ends in a JSONException from
        // getJSONObject.
        for (int i = 0; ; i++)
            if (routes.getJSONObject(i).getInt("id") == id)
                return new Route(routes.getJSONObject(i));
    }

    /** The ids of city 1's routes the stand-in server records as the user's */
    private static String ownedOnServer() throws Exception {
        // The path for user 1 lists the routes the server records as bought by the logged-in user.
        JSONArray routes = get("/user/1/language/0/city/1/routes").getJSONArray("routes");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < routes.length(); i++)
            ids.add(routes.getJSONObject(i).getInt("id"));
        return ids.toString();
    }
}
