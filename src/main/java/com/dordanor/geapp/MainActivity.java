/*
 * Main screen activity that holds the started route and the reached point as its only state and
 * rebuilds the screen from them. On creation it matches the last known location against the stored
 * cities, then acts on the "type" extra of the launching intent; later intents reach the same
 * handler through onNewIntent. NextPointDialog calls back into goToPointSelection or
 * goToNearestPoint, and both lead to showPoint once a point is set. Across recreation only the
 * route and point ids are saved, and onCreate reloads both objects from SQLiteHandler. Tapping a
 * content opens it in its own screen or in a viewer of the device.
 */
package com.dordanor.geapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordanor.geapp.adapter.ContentsAdapter;
import com.dordanor.geapp.adapter.NavigationDrawerAdapter;
import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.helper.SessionManager;
import com.dordanor.geapp.model.City;
import com.dordanor.geapp.model.Content;
import com.dordanor.geapp.model.Point;
import com.dordanor.geapp.model.Route;

import java.io.File;

/**
 * Main screen: finds the city of the user, walks the started route from point to point and
 * opens the contents of the current point. Every other screen comes back here.
 */
public class MainActivity extends ActionBarActivity implements NextPointDialog.NextPointListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Content online paths are appended to this prefix with no separator, so the stored path must
     * supply its own leading slash.
     */
    private final String ONLINE_FOLDER = "http://media-server.example";
    private static final String KEY_ROUTE = "routeid";
    private static final String KEY_POINT = "pointid";

    /**
     * Both helpers are created in onCreate before anything reads them; handleIntent, updateCity
     * and openOption all depend on them.
     */
    private SQLiteHandler db;
    private SessionManager session;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private TextView pointName;
    private TextView pointDirections;
    private ListView contentsList;
    /**
     * Stays null until goToPointSelection first shows it, which is why dismissProgressDialog
     * checks for null.
     */
    private ProgressDialog progressDialog;

    // Route started and point reached by the user
    private Route route;
    /**
     * May be null; the contents list gets an adapter only in showPoint when this is set, so the
     * click handler below only runs with a point present.
     */
    private Point point;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // The home button is used to open the drawer (see onOptionsItemSelected), not to navigate
        // up.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        drawerList = (ListView) findViewById(R.id.main_list_drawer);
        pointName = (TextView) findViewById(R.id.main_text_point);
        pointDirections = (TextView) findViewById(R.id.main_text_directions);
        contentsList = (ListView) findViewById(R.id.main_list_contents);

        // Row 0 is the header of the drawer, then one row per option
        int options = getResources().getStringArray(R.array.navigation_drawer).length;
        // The array only holds null entries, one more than the options: with 7 options there are 8
        // rows, and position 0 matches no case in openOption.
        drawerList.setAdapter(new NavigationDrawerAdapter(this, new String[options + 1]));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                openOption(position);
            }
        });

        contentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions equal the indices of point.getContents(), because showPoint
                // builds the adapter from that same array.
                openContent(point.getContents()[position]);
            }
        });

        // Runs on every creation, including recreation, but a welcome appears only when
        // session.updateCity reports a change.
        updateCity();
        // A null bundle means a fresh start, so the intent has not been handled yet.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            // The intent was handled before the state was saved: the route and point come back instead
            if (savedInstanceState.containsKey(KEY_ROUTE))
                route = db.getRoute(savedInstanceState.getInt(KEY_ROUTE), true);
            if (savedInstanceState.containsKey(KEY_POINT))
                point = db.getPoint(savedInstanceState.getInt(KEY_POINT));
            // Does nothing if no point id was saved.
            showPoint();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids are stored only when set; onCreate checks containsKey, so missing keys leave the
        // fields null.
        if (route != null)
            outState.putInt(KEY_ROUTE, route.getId());
        if (point != null)
            outState.putInt(KEY_POINT, point.getId());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls return this newest one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The next point can only be asked for while a route is started
        menu.findItem(R.id.main_action_nextpoint).setVisible(route != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's home button, turned on in onCreate.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        } else if (item.getItemId() == R.id.main_action_nextpoint) {
            showNextPointDialog(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires route to be set; the dialog that calls this is shown only after a route is loaded
     * or from the menu item visible only then. The progress dialog stays up until a POINT_SELECTED
     * or DISMISS_PROGRESS_DIALOG intent arrives.
     */
    @Override
    public void goToPointSelection() {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
        Intent intent = new Intent(this, ChoosePointActivity.class);
        intent.putExtra("routeid", route.getId());
        startActivity(intent);
    }

    @Override
    public void goToNearestPoint() {
        // With no known location, manual selection is the fallback.
        Location location = getLastLocation();
        if (location == null) {
            goToPointSelection();
            return;
        }
        // distanceBetween writes metres into distance[0], so one array is reused. With points at
        // 120 m and 80 m, the second becomes the point; the strict less-than keeps the first of
        // equally near points, and with no points the current point is left as it was.
        float[] distance = new float[1];
        float nearest = Float.MAX_VALUE;
        for (Point p : route.getPoints()) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    p.getLatitude(), p.getLongitude(), distance);
            if (distance[0] < nearest) {
                nearest = distance[0];
                point = p;
            }
        }
        showPoint();
    }

    /**
     * Acts on the intents other screens send, by their "type" extra
     */
    private void handleIntent(Intent intent) {
        // A missing extra gives -1, and a type that matches no branch is ignored.
        int type = intent.getIntExtra("type", -1);
        if (type == Config.INTENT_EXTRA_TYPE_ROUTE_STARTED) {
            int id = intent.getIntExtra("id", -1);
            // notFirstRoute is called before the manual starts, so the manual opens only once;
            // route stays unset in this branch.
            if (session.isFirstRoute()) {
                // The first route starts with the manual, whose last step starts the route
                session.notFirstRoute();
                Intent manual = new Intent(this, ManualActivity.class);
                manual.putExtra("routeid", id);
                startActivity(manual);
            } else {
                route = db.getRoute(id, true);
                // Makes onPrepareOptionsMenu run again so the next point item becomes visible.
                supportInvalidateOptionsMenu();
                showNextPointDialog(true);
            }
        } else if (type == Config.INTENT_EXTRA_TYPE_POINT_SELECTED) {
            dismissProgressDialog();
            // A missing id gives -1, which is passed to db.getPoint as is.
            point = db.getPoint(intent.getIntExtra("id", -1));
            showPoint();
        } else if (type == Config.INTENT_EXTRA_TYPE_SHOW_CONTENTS) {
            // Redraws the current point without changing it.
            showPoint();
        } else if (type == Config.INTENT_EXTRA_TYPE_DISMISS_PROGRESS_DIALOG) {
            dismissProgressDialog();
        }
    }

    private void showNextPointDialog(boolean first) {
        NextPointDialog dialog = new NextPointDialog();
        dialog.setFirstPoint(first);
        // Intents arrive while this screen is stopped, after its state was saved
        getFragmentManager().beginTransaction().add(dialog, "next_point").commitAllowingStateLoss();
    }

    private void dismissProgressDialog() {
        // isShowing avoids dismissing a dialog that was already closed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Shows the name, the directions and the contents of the current point
     */
    private void showPoint() {
        if (point != null) {
            pointName.setText(point.getName());
            // Only the forward directions are shown here.
            pointDirections.setText(point.getDirectionsForward());
            contentsList.setAdapter(new ContentsAdapter(this, point.getContents()));
        }
    }

    private void openContent(Content content) {
        Intent intent;
        // Text contents also get the point name as their title, and comic contents use the key
        // "comicId" instead of "id".
        if (content.getType() == Config.CONTENT_TYPE_TEXT) {
            intent = new Intent(this, TextContentActivity.class);
            intent.putExtra("title", point.getName());
            intent.putExtra("id", content.getId());
        } else if (content.getType() == Config.CONTENT_TYPE_VIDEO) {
            intent = new Intent(this, VideoActivity.class);
            intent.putExtra("id", content.getId());
        } else if (content.getType() == Config.CONTENT_TYPE_COMIC) {
            intent = new Intent(this, ComicActivity.class);
            intent.putExtra("comicId", content.getId());
        } else {
            // Images and audios are shown by the viewers of the device
            Uri uri;
            // Offline files are looked up by name in the app's internal files directory.
            if (content.isDataOffline())
                uri = Uri.fromFile(new File(getFilesDir(), content.getDataOffline()));
            else
                uri = Uri.parse(ONLINE_FOLDER + content.getDataOnline());
            intent = new Intent(Intent.ACTION_VIEW);
            // Any remaining type that is not image is opened as audio.
            intent.setDataAndType(uri, content.getType() == Config.CONTENT_TYPE_IMAGE ? "image/*" : "audio/*");
        }
        // When no installed app handles the intent, the error is only logged and nothing is shown
        // to the user.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Positions 1 to 7 follow the drawer rows after the header; position 0 and any other value
     * leave intent null and start nothing.
     */
    private void openOption(int position) {
        Intent intent = null;
        switch (position) {
            case 1:
                intent = new Intent(this, RoutesActivity.class);
                break;
            case 2:
                intent = new Intent(this, StoreActivity.class);
                break;
            case 3:
                intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("origin", 1);
                break;
            case 4:
                intent = new Intent(this, ShareActivity.class);
                break;
            case 5:
                intent = new Intent(this, ManualActivity.class);
                break;
            case 6:
                intent = new Intent(this, TermsConditionsActivity.class);
                intent.putExtra("ORIGIN", 1);
                break;
            case 7:
                // finish is called before the login screen starts so this screen does not stay
                // under it; the start itself still happens below.
                session.logOut();
                intent = new Intent(this, LoginActivity.class);
                finish();
                break;
        }
        if (intent != null)
            startActivity(intent);
    }

    /**
     * Stores the city the user is in, and welcomes the user to a new one
     */
    private void updateCity() {
        // Without a location or stored cities the stored city is left unchanged.
        Location location = getLastLocation();
        City[] cities = db.getAllCities();
        if (location == null || cities == null)
            return;
        float[] distance = new float[1];
        for (City city : cities) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    city.getLatitude(), city.getLongitude(), distance);
            // The edge counts as inside: 1500 m from the centre with a radius of 2000 is a match.
            // The first match returns whether or not a welcome is shown, so overlapping cities
            // resolve by array order.
            if (distance[0] <= city.getRadius()) {
                if (session.updateCity(city.getId()))
                    showWelcome(city);
                return;
            }
        }
    }

    private void showWelcome(City city) {
        View view = getLayoutInflater().inflate(R.layout.dialog_message, null);
        ((ImageView) view.findViewById(R.id.msgdialog_logo)).setImageResource(R.mipmap.ic_launcher);
        ((TextView) view.findViewById(R.id.msgdialog_title)).setText(R.string.main_welcome_title);
        ((TextView) view.findViewById(R.id.msgdialog_text)).setText(city.getWelcome_message());
        // The positive button opens the store; the negative button only closes the dialog.
        new AlertDialog.Builder(this).setView(view)
                .setPositiveButton(R.string.main_welcome_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(MainActivity.this, StoreActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * @return last location known by the device, from GPS or else from the network. null if none
     */
    private Location getLastLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            // GPS is preferred and the network is used only when GPS has no fix; without location
            // permission the SecurityException is logged and null is returned.
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ex) {
            Log.e(TAG, ex.getMessage());
        }
        return location;
    }
}
