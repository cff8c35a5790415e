/*
 * Lists the routes stored for the session's city and lets the user start one. onCreate wires the
 * views, hides the list and starts a spinning ball. onStart loads the routes from the local
 * database each time the screen becomes visible, stops the spinner and shows the list. Tapping a
 * route sends its id to MainActivity. An empty result opens a dialog that leads to StoreActivity
 * or back to MainActivity, and the dialog is kept in a field so onStop can dismiss it.
 */
package com.dordanor.geapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordanor.geapp.adapter.RoutesAdapter;
import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.helper.SessionManager;
import com.dordanor.geapp.model.Route;

public class RoutesActivity extends ActionBarActivity {

    private SQLiteHandler db;
    private SessionManager session;
    /**
     * Replaced on every onStart. The click listener indexes it by list position, so it must be the
     * same array the adapter was built from.
     */
    Route[] routes;
    private RoutesAdapter adapter;
    private Animation spinningAnim;

    private Toolbar toolbar;
    private ImageView logo;

    private ImageView ball;
    private TextView message;
    private ListView list;
    /**
     * Set only when onStart finds no routes. The field lets onStop dismiss the dialog so it is not
     * left attached when the screen stops.
     */
    private AlertDialog emptyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);

        // The helpers get the application context, so they do not hold a reference to this
        // activity.
        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        spinningAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.waiting_rotate);

        toolbar = (Toolbar) findViewById(R.id.routes_toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        list = (ListView) findViewById(R.id.routes_list);
        logo = (ImageView) findViewById(R.id.routes_image_logo);
        ball = (ImageView) findViewById(R.id.routes_image_ball);
        message = (TextView) findViewById(R.id.routes_message);

        // The list stays hidden and the ball spins until onStart has loaded the routes and swaps
        // them.
        list.setVisibility(View.INVISIBLE);
        ball.startAnimation(spinningAnim);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loading here rather than in onCreate means that returning from StoreActivity or
        // MainActivity reads the routes again. A null result is handled like an empty one below.
        routes = db.getAllRoutes(session.getCity(), false);

        // The placeholder views are hidden and the list is shown before the branch, so the empty
        // case also ends with the spinner stopped.
        ball.clearAnimation();
        ball.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.INVISIBLE);
        message.setVisibility(View.INVISIBLE);
        list.setVisibility(View.VISIBLE);

        if (routes != null && routes.length > 0) {
            // A new adapter and listener are set on each start so they always refer to the array
            // just loaded.
            adapter = new RoutesAdapter(this, routes);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The route's id goes to MainActivity with the route-started type. CLEAR_TOP
                    // with SINGLE_TOP reuses a MainActivity already in the task and finishes the
                    // screens above it, this one included.
                    Intent intent = new Intent(RoutesActivity.this, MainActivity.class);
                    intent.putExtra("type", Config.INTENT_EXTRA_TYPE_ROUTE_STARTED);
                    intent.putExtra("id", routes[position].getId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });
        }else{
            // The title and message are string resource ids shown in the custom dialog layout
            // built by setDialogView.
            View view = setDialogView(R.string.routes_empty_title, R.string.routes_empty_text);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            emptyDialog = dialogBuilder.setView(view)
                    .setPositiveButton(R.string.main_welcome_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // StoreActivity is started without clearing flags, so this screen
                            // stays below it and its onStart reloads the routes on return.
                            Intent intent = new Intent(RoutesActivity.this, StoreActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancelling leaves the routes screen for MainActivity, using the same
                            // flags as a route tap.
                            Intent intent = new Intent(RoutesActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart shows it again while no routes exist
        if (emptyDialog != null) {
            emptyDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_routes, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        // The Up arrow enabled in onCreate leads to MainActivity with the clear-top flags instead
        // of finishing this activity. Any other item goes to the default handling.
        if(item.getItemId() == android.R.id.home){
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * The layout is inflated with no parent because AlertDialog hosts it. Both arguments are
     * string resource ids, not text.
     */
    private View setDialogView(int title, int message){
        View view =  getLayoutInflater().inflate(R.layout.dialog_message, null);

        ImageView logo = (ImageView) view.findViewById(R.id.msgdialog_logo);
        TextView titleView = (TextView) view.findViewById(R.id.msgdialog_title);
        TextView msgView = (TextView) view.findViewById(R.id.msgdialog_text);

        logo.setImageResource(R.mipmap.ic_launcher);
        titleView.setText(title);
        msgView.setText(message);

        return view;
    }
}
