/*
 * Runs the store screen for the city saved in the session: it asks RESTHandler for that city's
 * routes, then for its packs, and shows the merged list through a StoreAdapter. Replies are read
 * from broadcasts with action Config.REST_INTENT by one receiver, which branches on the reply
 * type. A routes reply keeps only routes the local database does not hold and then triggers the
 * packs request. A packs reply puts packs and routes into one array with demo routes first, and a
 * buy reply downloads what was bought. The public buyRoute takes a list position; selectedRoute,
 * buyingPack and pendingBuys carry that purchase until its buy replies arrive, after which the
 * bought entries are dropped from the list.
 */
package com.dordanor.geapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordanor.geapp.adapter.StoreAdapter;
import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.BackgroundDownloader;
import com.dordanor.geapp.helper.RESTHandler;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.helper.SessionManager;
import com.dordanor.geapp.model.Route;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreActivity extends ActionBarActivity {

    /**
     * Log tag used when a routes or packs reply fails to parse.
     */
    private static final String TAG = StoreActivity.class.getSimpleName();

    private Toolbar toolbar;

    private SQLiteHandler db;
    private RESTHandler rest;
    private SessionManager session;
    /**
     * Handles every REST reply for this screen; it is registered in onStart and unregistered in
     * onStop, so replies are only handled while the activity is started.
     */
    private BroadcastReceiver receiver;

    private ImageView logo;
    private ImageView spinningBall;
    private Animation spinningAnim;
    private TextView message;

    /**
     * Hidden until the packs reply has been merged; startAnimation and stopAnimation switch
     * between it and the waiting views.
     */
    private RecyclerView list;

    /**
     * Read from the session once in onCreate; -1 is treated as no city chosen and blocks both
     * requests.
     */
    private int city;
    /**
     * The array the adapter shows and that positions passed to buyRoute index into. It holds only
     * routes until the packs reply arrives, is rebuilt after each purchase, and becomes null once
     * nothing is left to buy.
     */
    private Route[] routes;
    private HashMap<Integer, ArrayList<Integer>> packRoutes; //pack-route relation (exploring each pack you can know which routes are inside a pack)
    /**
     * It is a position in routes, not a route id, and stays valid only until updateRoutesList
     * replaces the array.
     */
    private int selectedRoute; //The selected route to buy or download
    private boolean buyingPack; //This boolean is true if the selectedRoute is a pack
    /**
     * Starts at the size of the pack's route list and is decremented once per buy reply; the
     * downloads start only when it reaches 0.
     */
    private int pendingBuys; //When buying a pack, it is the number of routes pending to buy in the pack

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        toolbar = (Toolbar) findViewById(R.id.store_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The helpers all take the application context rather than the activity.
        session = new SessionManager(getApplicationContext());
        city = session.getCity();

        spinningAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.waiting_rotate);
        rest = new RESTHandler(getApplicationContext());
        db = new SQLiteHandler(getApplicationContext());

        logo = (ImageView) findViewById(R.id.store_image_logo);
        spinningBall = (ImageView) findViewById(R.id.store_image_ball);
        message = (TextView) findViewById(R.id.store_message);
        list = (RecyclerView) findViewById(R.id.store_list);
        list.setVisibility(View.INVISIBLE);
        // Packs are found in packRoutes by their id when bought, so the map must exist before any
        // packs reply is handled.
        list.setLayoutManager(new LinearLayoutManager(this));
        packRoutes = new HashMap<>();

        // With no city there is nothing to request, so the waiting views are hidden and the only
        // way on is back to the main screen.
        if(city == -1) {
            spinningBall.setVisibility(View.INVISIBLE);
            logo.setVisibility(View.INVISIBLE);
            message.setVisibility(View.INVISIBLE);

            View dialogView = setDialogView(R.string.store_nocity_title, R.string.store_nocity_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToMain();
                        }
                    }).show();
        } else {
            // The reply to this request arrives in the receiver as a RESPONSE_TYPE_ROUTES
            // broadcast; the packs request is chained from there rather than sent now.
            startAnimation(R.string.downloading_data);
            rest.getCityRoutes(session.getCity());
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Anything without a status, with a status other than REST_SUCCESS, or without a
                // type falls through to the connection-error dialog at the end; a successful reply
                // of an unknown type is ignored.
                if(intent.hasExtra("status") && intent.getIntExtra("status", Config.REST_ERROR) == Config.REST_SUCCESS &&
                        intent.hasExtra("type")) {
                    if(intent.getIntExtra("type", -1) == Config.RESPONSE_TYPE_ROUTES && intent.hasExtra("response")) {
                        try {
                            // When infile is true the response extra holds a file name rather than
                            // JSON, and the text is read from that file in the app's files folder.
                            boolean infile = intent.getBooleanExtra("infile", false);
                            String response = intent.getStringExtra("response");
                            boolean correct = true;
                            if(infile) {
                                // readResponseFromFile returns an empty string when reading fails,
                                // and that is reported as a connection error.
                                response = readResponseFromFile(response);
                                if(response.length() == 0)
                                    correct = false;
                            }
                            if(correct) {
                                // The routes reply is expected as an object whose routes array
                                // holds one JSON object per route, each parsed by the Route
                                // constructor.
                                JSONObject json = new JSONObject(response);
                                JSONArray array = json.getJSONArray("routes");

                                ArrayList<Route> retrieved = new ArrayList<>();
                                Route buf;
                                int i;
                                for(i = 0; i < array.length(); i++) {
                                    buf = new Route(array.getJSONObject(i));
                                    // Routes the local database already holds for this id are left
                                    // out. For example, if the reply lists ids 4, 7 and 9 and the
                                    // database has 7, routes ends up with 4 and 9.
                                    if(db.getRoute(buf.getId(), false) == null) {
                                        retrieved.add(buf);
                                    }
                                }

                                // Copied into a plain array because the adapter and the later
                                // merge work on Route[].
                                routes = new Route[retrieved.size()];
                                for(i = 0; i < routes.length; i++)
                                    routes[i] = retrieved.get(i);

                                // With nothing left to buy the packs request is skipped and the
                                // user is sent either to the routes screen or back to main.
                                if(routes.length == 0) {
                                    View dialogView = setDialogView(R.string.store_noroutes_title, R.string.store_noroutes_text);
                                    new AlertDialog.Builder(StoreActivity.this).setView(dialogView)
                                            .setPositiveButton(R.string.store_gotoroutes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(StoreActivity.this, RoutesActivity.class);
                                                    startActivity(intent);
                                                }
                                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    goToMain();
                                                }
                                            }).show();
                                } else {
                                    // Sent only after routes is filled, because the packs branch
                                    // copies routes into the merged array and would fail if it
                                    // were still null.
                                    rest.getPacks(city);
                                }
                            } else {
                                View dialogView = setDialogView(R.string.error, R.string.connection_error);
                                new AlertDialog.Builder(StoreActivity.this).setView(dialogView)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                goToMain();
                                            }
                                        }).show();
                            }
                        } catch(Exception ex) {
                            // Any parse or lookup failure, for example a missing routes key, ends
                            // in the same error dialog as a failed read.
                            Log.e(TAG, ex.getMessage());
                            View dialogView = setDialogView(R.string.error, R.string.connection_error);
                            new AlertDialog.Builder(StoreActivity.this).setView(dialogView)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            goToMain();
                                        }
                                    }).show();
                        }

                    } else if(intent.getIntExtra("type", -1) == Config.RESPONSE_TYPE_PACKS && intent.hasExtra("response")) {
                        try {
                            // Same file-or-inline handling as the routes branch.
                            boolean infile = intent.getBooleanExtra("infile", false);
                            String response = intent.getStringExtra("response");
                            boolean correct = true;
                            if(infile) {
                                response = readResponseFromFile(response);
                                if(response.length() == 0)
                                    correct = false;
                            }
                            if(correct) {
                                JSONObject json = new JSONObject(response);
                                JSONArray array = json.getJSONArray("packs");

                                ArrayList<Route> packs = new ArrayList<Route>();
                                // This local list shadows the field of the same name, which is why
                                // the map below is reached through StoreActivity.this.
                                ArrayList<Integer> packRoutes = new ArrayList<Integer>();
                                // Ids of the routes the user already has for this city; a pack
                                // containing any of them is not offered.
                                Route[] userRoutes = db.getAllRoutes(city, false);
                                int[] userRoutesIds = new int[userRoutes.length];
                                for(int i = 0; i < userRoutesIds.length; i++)
                                    userRoutesIds[i] = userRoutes[i].getId();

                                // Each pack becomes a Route of type ROUTE_TYPE_PACK carrying
                                // price, image, name, description and id from the reply.
                                for(int i = 0; i < array.length(); i++) {
                                    JSONObject jsonRoute = array.getJSONObject(i);
                                    Route buf = new Route();
                                    buf.setPrice((float) jsonRoute.getDouble("price"));
                                    buf.setImageBig(jsonRoute.getString("image"));
                                    buf.setName(jsonRoute.getString("name"));
                                    buf.setDescription(jsonRoute.getString("description"));
                                    buf.setType(Config.ROUTE_TYPE_PACK);
                                    buf.setOrdered(false);
                                    buf.setId(jsonRoute.getInt("id"));

                                    JSONArray assocBufArray = jsonRoute.getJSONArray("routes");
                                    ArrayList<Integer> assocBuf = new ArrayList<Integer>();
                                    boolean hasOne = false;
                                    // The scan stops at the first route the user owns. For a pack
                                    // listing 3, 5 and 8 when the user owns 5, hasOne becomes true
                                    // at 5, so the pack is dropped and its partial list is never
                                    // stored.
                                    for(int j = 0; j < assocBufArray.length() && !hasOne; j++) {
                                        int currentId = assocBufArray.optInt(j);
                                        if(contains(userRoutesIds, currentId))
                                            hasOne = true;
                                        else
                                            assocBuf.add(currentId);
                                    }
                                    // Only packs that are offered get a packRoutes entry, so every
                                    // pack in routes has one, which buyRoute and the buy branch
                                    // rely on.
                                    if(!hasOne) {
                                        packs.add(buf);
                                        StoreActivity.this.packRoutes.put(buf.getId(), assocBuf);
                                    }
                                }

                                //Add Packs to the routes list, adding them at the start and put Demo Routes in front
                                Route[] routesAndPacks = new Route[routes.length + packs.size()];
                                int i;
                                for(i = 0; i < packs.size(); i++)
                                    routesAndPacks[i] = packs.get(i);
                                for(i = packs.size(); i < routesAndPacks.length; i++)
                                    routesAndPacks[i] = routes[i - packs.size()];
                                // routes now holds the packs first, then the routes from the
                                // earlier reply.
                                routes = routesAndPacks;
                                // freePosition is the first slot not yet claimed by the front
                                // group; both passes swap matches into it.
                                int freePosition = 0;
                                Route buffer;
                                // First pass moves demo routes to the front. Starting from [P1,
                                // P2, R1, D1], D1 at index 3 is swapped with index 0, giving [D1,
                                // P2, R1, P1] and freePosition 1.
                                for(i = 0; i < routes.length; i++)
                                    if(routes[i].getType() == Config.ROUTE_TYPE_DEMO) {
                                        buffer = routes[freePosition];
                                        routes[freePosition] = routes[i];
                                        routes[i] = buffer;
                                        freePosition++;
                                    }
                                // Second pass starts after the demos and gathers packs next.
                                // Continuing the example, P2 stays at 1, P1 is swapped with R1 at
                                // 2, giving [D1, P2, P1, R1]. The swaps can change the order
                                // within each group.
                                for(i = freePosition; i < routes.length; i++)
                                    if(routes[i].getType() == Config.ROUTE_TYPE_PACK) {
                                        buffer = routes[freePosition];
                                        routes[freePosition] = routes[i];
                                        routes[i] = buffer;
                                        freePosition++;
                                    }

                                // The list is shown only here, once routes and packs are both
                                // merged.
                                stopAnimation();
                                StoreAdapter adapter = new StoreAdapter(StoreActivity.this, routes);
                                list.setAdapter(adapter);
                            } else {
                                View dialogView = setDialogView(R.string.error, R.string.connection_error);
                                new AlertDialog.Builder(StoreActivity.this).setView(dialogView)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                goToMain();
                                            }
                                        }).show();
                            }
                        } catch(Exception ex) {
                            Log.e(TAG, ex.getMessage());
                            View dialogView = setDialogView(R.string.error, R.string.connection_error);
                            new AlertDialog.Builder(StoreActivity.this).setView(dialogView)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            goToMain();
                                        }
                                    }).show();
                        }
                    } else if(intent.getIntExtra("type", -1) == Config.RESPONSE_TYPE_BUY) {
                        // buyingPack and pendingBuys were set by buyRoute, so they describe the
                        // purchase started there.
                        if(buyingPack) {
                            // One buy reply is counted per route of the pack. A pack of 3 routes
                            // needs three replies before anything is downloaded, and a reply
                            // arriving after the count has reached 0 takes it negative and
                            // triggers nothing.
                            pendingBuys--;
                            if(pendingBuys == 0) {
                                //Download routes in the pack
                                for(int k = 0; k < StoreActivity.this.packRoutes.get(routes[selectedRoute].getId()).size(); k++) {
                                    int id = StoreActivity.this.packRoutes.get(routes[selectedRoute].getId()).get(k);
                                    int position = -1;
                                    boolean found = false;
                                    for(int j = 0; j < routes.length && !found; j++) {
                                        // Each id is looked up in the current list to get the
                                        // position downloadRoute needs; the pack's own slot is
                                        // skipped, so a route sharing the pack's id is not matched
                                        // to the pack entry.
                                        if(routes[j].getId() == id && j != selectedRoute) {
                                            found = true;
                                            position = j;
                                        }
                                    }
                                    // Ids of the pack that are not in the store list are skipped
                                    // and not downloaded.
                                    if(found)
                                        downloadRoute(position);
                                }
                                // Each download was handed to the background service above, so the
                                // success dialog appears without waiting for it.
                                stopAnimation();
                                View dialogView = setDialogView(R.string.store_success_title, R.string.store_success_pack);
                                new AlertDialog.Builder(StoreActivity.this).setView(dialogView)
                                        .setPositiveButton(R.string.store_gotoroutes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(StoreActivity.this, RoutesActivity.class);
                                                startActivity(intent);
                                            }
                                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancel keeps the user in the store: the bought
                                                // pack and its routes are removed from the list, and
                                                // if nothing remains the no-more-routes dialog
                                                // replaces the list.
                                                updateRoutesList();
                                                if (StoreActivity.this.routes == null)
                                                    noMoreRoutesDialog();
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        } else {
                            //Download route
                            downloadRoute(selectedRoute);
                            // The single route was handed to downloadRoute just before this, so
                            // the dialog does not wait for the download itself.
                            stopAnimation();
                            View dialogView = setDialogView(R.string.store_success_title, R.string.store_success_text);
                            new AlertDialog.Builder(StoreActivity.this).setView(dialogView)
                                    .setPositiveButton(R.string.store_start_route, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(StoreActivity.this, MainActivity.class);
                                            intent.putExtra("type", Config.INTENT_EXTRA_TYPE_ROUTE_STARTED);
                                            // The list has not been rebuilt at this point, so
                                            // selectedRoute still points at the bought route.
                                            intent.putExtra("id", routes[selectedRoute].getId());
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(intent);
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            updateRoutesList();
                                            if (StoreActivity.this.routes == null)
                                                noMoreRoutesDialog();
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                } else {
                    // Covers missing or failed status and a missing type; every such case leaves
                    // the store.
                    View dialogView = setDialogView(R.string.error, R.string.connection_error);
                    new AlertDialog.Builder(StoreActivity.this).setView(dialogView)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goToMain();
                                }
                            }).show();
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only broadcasts with action Config.REST_INTENT reach the receiver.
        registerReceiver(receiver, new IntentFilter(Config.REST_INTENT));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart so the receiver is never registered twice.
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_store, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The up arrow returns to an existing MainActivity: CLEAR_TOP removes the activities above
        // it and SINGLE_TOP reuses that instance instead of creating a new one.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /** Shows the animation for downloading data */
    private void startAnimation(int messageId) {
        // Puts the screen into its waiting state and hides the list, so no entry can be bought
        // again while a request is pending.
        hideKeyboard();
        list.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.VISIBLE);
        spinningBall.setVisibility(View.VISIBLE);
        message.setVisibility(View.VISIBLE);
        message.setText(messageId);
        spinningBall.startAnimation(spinningAnim);
    }

    /** Stops the animation for downloading data */
    private void stopAnimation() {
        // Undoes startAnimation and shows the list in place of the waiting views.
        spinningBall.clearAnimation();
        spinningBall.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.INVISIBLE);
        message.setVisibility(View.INVISIBLE);
        list.setVisibility(View.VISIBLE);
    }

    /** Hides the keyboard */
    private void hideKeyboard() {
        // With nothing focused there is no window token to pass, so the keyboard is left alone.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Sets the dialog view for the activity (layout dialog_message) */
    private View setDialogView(int title, int message) {
        // Inflated with no parent because the AlertDialog.Builder attaches the view; the local
        // logo shadows the field of the same name.
        View view = this.getLayoutInflater().inflate(R.layout.dialog_message, null);
        ImageView logo = (ImageView) view.findViewById(R.id.msgdialog_logo);
        TextView titleView = (TextView) view.findViewById(R.id.msgdialog_title);
        TextView msgView = (TextView) view.findViewById(R.id.msgdialog_text);
        logo.setImageResource(R.mipmap.ic_launcher);
        titleView.setText(title);
        msgView.setText(message);

        return view;
    }

    /** Goes from the activity to the main one */
    private void goToMain() {
        // Same flags as the up arrow, so an existing main screen is reused rather than stacked.
        Intent intent = new Intent(StoreActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** Buys the selected route */
    public void buyRoute(final int position) {
        // Single routes and packs differ in their confirmation text and REST call, and in the
        // state they leave for the buy branch of the receiver.
        if(routes[position].getType() != Config.ROUTE_TYPE_PACK) {
            buyingPack = false;
            View dview = setDialogView(R.string.store_confirmation_title, R.string.store_confirmation_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dview).setPositiveButton(R.string.store_buy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startAnimation(R.string.store_buying_route);
                    selectedRoute = position;
                    rest.buyRoute(routes[position].getId());
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            buyingPack = true;
            // pendingBuys is set as soon as the dialog is shown, before confirmation; a cancelled
            // dialog leaves it set until the next call overwrites it.
            pendingBuys = packRoutes.get(routes[position].getId()).size();
            View dview = setDialogView(R.string.store_pack_title, R.string.store_pack_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dview).setPositiveButton(R.string.store_buy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startAnimation(R.string.store_buying_pack);
                    selectedRoute = position;
                    // The whole list of route ids in the pack is sent in one request; the receiver
                    // then counts one buy reply per id.
                    rest.buyPack(packRoutes.get(routes[position].getId()));
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /** Reads the content of a file, deletes it and returns the string */
    private String readResponseFromFile(String filename) {
        // Only the name counts, so the file stays inside the app's folder
        File file = new File(getFilesDir(), new File(filename).getName());
        StringBuilder text = new StringBuilder();
        String response = "";

        // Try-with-resources closes the reader before the file is deleted below.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                // A newline is added after every line, so a file holding "a" and "b" on two lines
                // gives "a\nb\n" with a trailing newline.
                text.append('\n');
            }
            response = text.toString();
        } catch (IOException ex) { }
        // The file is deleted whether or not it could be read, so each reply file is consumed only
        // once.
        file.delete();

        return response;
    }

    /** Checks if an integer array contains a value */
    private boolean contains(int[] values, int value) {
        boolean cont = false;
        // A null array counts as not containing the value; the loop stops at the first match.
        if(values != null) {
            for(int i = 0; i < values.length && !cont; i++)
                if(values[i] == value)
                    cont = true;
        }

        return cont;
    }

    /** Checks if an Integer ArrayList contains a value */
    private boolean contains(ArrayList<Integer> values, int value) {
        boolean cont = false;
        // Null is accepted because packRoutes.get returns null for an id that is not a key, which
        // then counts as not containing the value.
        if(values != null) {
            for(int i = 0; i < values.size() && !cont; i++)
                if(values.get(i) == value)
                    cont = true;
        }

        return cont;
    }

    /** Inserts a route in the database and sets the intent for the downloading service */
    private void downloadRoute(int position) {
        // The route is stored with the session's city before the download starts.
        db.insert(routes[position], session.getCity());

        // The actual download runs in the BackgroundDownloader service, which receives only the
        // download type and the route id.
        Intent serviceIntent = new Intent(StoreActivity.this, BackgroundDownloader.class);
        serviceIntent.putExtra("type", Config.DOWNLOAD_TYPE_ROUTE);
        serviceIntent.putExtra("id", routes[position].getId());
        startService(serviceIntent);
    }

    /** Updates the list of available routes and changes the adapter, called if the user has bought a new route */
    private void updateRoutesList() {
        ArrayList<Route> newRoutes = new ArrayList<>();
        int i;
        // After a pack, the pack itself and every entry whose id is in its route list are removed.
        // From [D1, P1(R2, R3), R2, R3], buying P1 leaves [D1].
        if(buyingPack) {
            for(int k = 0; k < routes.length; k++) {
                boolean found = false;
                for(int j = 0; j < packRoutes.get(routes[selectedRoute].getId()).size() && !found; j++) {
                    if(routes[k].getId() == packRoutes.get(routes[selectedRoute].getId()).get(j))
                        found = true;
                }
                // The pack's own slot is removed by position, the routes it contained by id.
                if(!found && k != selectedRoute)
                    newRoutes.add(routes[k]);
            }
        } else {
            for (i = 0; i < routes.length; i++) {
                if (i != selectedRoute) {
                    // After a single route, the route is removed along with any pack listing it.
                    // From [D1, P1(R2, R3), R2, R3], buying R2 leaves [D1, R3].
                    if(routes[i].getType() == Config.ROUTE_TYPE_PACK) { //If it is a pack, check if the selected route belongs to the pack
                        if(!contains(packRoutes.get(routes[i].getId()), routes[selectedRoute].getId()))
                            newRoutes.add(routes[i]);
                    } else
                        newRoutes.add(routes[i]);
                }
            }
        }

        // When nothing remains, routes becomes null and the adapter is not replaced; the callers
        // check for null and show noMoreRoutesDialog.
        if(newRoutes.size() == 0)
            routes = null;
        else {
            routes = new Route[newRoutes.size()];
            for(i = 0; i < newRoutes.size(); i++)
                routes[i] = newRoutes.get(i);

            // A new adapter is built on the new array so that list positions match routes again.
            StoreAdapter adapter = new StoreAdapter(StoreActivity.this, routes);
            list.setAdapter(adapter);
        }
    }

    /** Dialog for if there are no more routes */
    private void noMoreRoutesDialog() {
        View dialogView = setDialogView(R.string.store_noroutes_title, R.string.store_noroutes_text);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so the back key cannot close it; the user must choose between the routes
        // screen and the main screen.
        builder.setView(dialogView)
                .setPositiveButton(R.string.store_gotoroutes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(StoreActivity.this, RoutesActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToMain();
                    }
                }).setCancelable(false).show();
    }

}
