/*
 * Lists a route's points by name and lets the user pick one, with a toolbar search bar that
 * narrows the list as they type. Points come from SQLiteHandler for the route id in the launching
 * intent, or are restored from saved state. The list always shows pointsFiltered, and populateList
 * has to run after that list changes. Opening search swaps the toolbar title for a text field
 * whose watcher refilters on each edit, and closing it resets the filter to all points. Picking a
 * point or pressing back starts MainActivity with a type extra naming the event.
 */
package com.dordanor.geapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.SQLiteHandler;
import com.dordanor.geapp.model.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChoosePointActivity extends ActionBarActivity {

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private final String POINTS = "POINTS", POINTS_FILTERED = "POINTS_FILTERED",
            SEARCH_OPENED = "SEARCH_OPENED", SEARCH_QUERY = "SEARCH_QUERY";

    private SQLiteHandler db;

    private ListView list;
    private EditText searchEt;
    private MenuItem searchAction;

    /**
     * Points shown, in row order; an item click at position i reads index i here, so it must match
     * the adapter built by populateList.
     */
    private List<Point> pointsFiltered;
    /**
     * Full set of the route's points, the source every search filters from.
     */
    private Point[] points;

    private Drawable iconOpenSearch, iconCloseSearch;
    /**
     * Saved to the bundle so the search bar and its text come back after the activity is
     * recreated.
     */
    private boolean searchOpened;
    private String searchQuery;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_point);

        db = new SQLiteHandler(getApplicationContext());

        list = (ListView) findViewById(R.id.chs_point_list);
        pointsFiltered = new ArrayList<>();

        Toolbar toolbar = (Toolbar) findViewById(R.id.chs_point_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if(savedInstanceState == null) {
            Intent intent = getIntent();
            if(intent.hasExtra("routeid")) {
                // The default of -1 marks a missing id, and getAllPoints is only called for any
                // other value.
                int routeid = intent.getIntExtra("routeid", -1);
                if(routeid != -1) {
                    points = db.getAllPoints(routeid, true);
                }
            }
            // With no search yet, every point is shown.
            for (int i = 0; i < points.length; i++) {
                pointsFiltered.add(points[i]);
            }
            searchOpened = false;
            searchQuery = "";
        } else {
            // A parcelled state gives a Parcelable[] back, so the points are copied into a Point[]
            Parcelable[] saved = savedInstanceState.getParcelableArray(POINTS);
            points = Arrays.copyOf(saved, saved.length, Point[].class);
            pointsFiltered = savedInstanceState.getParcelableArrayList(POINTS_FILTERED);
            searchOpened = savedInstanceState.getBoolean(SEARCH_OPENED);
            searchQuery = savedInstanceState.getString(SEARCH_QUERY);
        }

        iconOpenSearch = getResources().getDrawable(R.drawable.ic_search);
        iconCloseSearch = getResources().getDrawable(R.drawable.ic_quit);

        // The list is built first; reopening the bar sets the restored query text, which fires
        // SearchWatcher to refilter and rebuild it.
        populateList();
        if(searchOpened) {
            openSearchBar(searchQuery);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                // The row index is looked up in pointsFiltered, not points, so a narrowed list
                // still gives the clicked point's id.
                int pointid = pointsFiltered.get(i).getId();
                Intent intent = new Intent(ChoosePointActivity.this, MainActivity.class);
                intent.putExtra("type", Config.INTENT_EXTRA_TYPE_POINT_SELECTED);
                intent.putExtra("id", pointid);
                // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity and
                // hands it this intent instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArray(POINTS, points);
        // The cast holds because pointsFiltered is an ArrayList in each case: made in onCreate,
        // read from the bundle, or built by performSearch.
        outState.putParcelableArrayList(POINTS_FILTERED, (ArrayList<? extends Parcelable>) pointsFiltered);
        outState.putBoolean(SEARCH_OPENED, searchOpened);
        outState.putString(SEARCH_QUERY, searchQuery);
    }

    /**
     * Creates the toolbar's menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose_point, menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Kept so openSearchBar and closeSearchBar can switch the icon later.
        searchAction = menu.findItem(R.id.action_search);
        // The search bar may have been reopened before the menu existed
        if (searchOpened) {
            searchAction.setIcon(iconCloseSearch);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        // One item toggles search: closing resets the filter to all points, opening reuses the
        // last query.
        if (id == R.id.action_search) {
            if(searchOpened) {
                pointsFiltered.clear();
                for (int i = 0; i < points.length; i++) {
                    pointsFiltered.add(points[i]);
                }

                closeSearchBar();
            } else {
                openSearchBar(searchQuery);
            }
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("type", Config.INTENT_EXTRA_TYPE_DISMISS_PROGRESS_DIALOG);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


    private void openSearchBar(String queryText) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // The custom view replaces the title while search is open; each opening inflates a new
        // field and adds a new watcher.
        actionBar.setCustomView(R.layout.toolbar_search);
        searchEt = (EditText)actionBar.getCustomView().findViewById(R.id.search_bar_text);
        searchEt.addTextChangedListener(new SearchWatcher());
        // Setting the text fires the watcher, so the list is filtered at once; an empty query
        // splits to one empty word, which every name contains, so all points show.
        searchEt.setText(queryText);
        searchEt.requestFocus();

        android.graphics.Point size = new android.graphics.Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The field takes 70% of the display width, e.g. a 1080 px wide display gives 756 px.
        searchEt.setWidth((int)(size.x * 0.7));

        // searchAction is null until onPrepareOptionsMenu runs, as when search is reopened from
        // onCreate; that method then sets the close icon itself.
        if (searchAction != null) {
            searchAction.setIcon(iconCloseSearch);
        }
        searchOpened = true;
        InputMethodManager imm = (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEt, InputMethodManager.SHOW_IMPLICIT);
    }

    private void closeSearchBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Only reached from the menu item, so searchAction has been set by then.
        searchAction.setIcon(iconOpenSearch);
        searchOpened = false;
        pointsFiltered.clear();
        for (int i = 0; i < points.length; i++) {
            pointsFiltered.add(points[i]);
        }
        populateList();
    }

    /**
     * Populates the list from the filtered points.
     */
    private void populateList() {
        // A new adapter is built on each call from the names in pointsFiltered order.
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < pointsFiltered.size(); i++) {
            names.add(pointsFiltered.get(i).getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, names);

        list.setAdapter(adapter);
    }


    /**
     * Performs a search into the points by a given query
     *
     * @param points The array of points
     * @param query The search's query
     * @return A list with filtered results.
     */
    private List<Point> performSearch(Point[] points, String query) {
        // A point matches when its lowercased name contains every space-separated query word, in
        // any order; the counter reaches zero only on the last word, and the loop stops at the
        // first word that fails. Example: "Old Bridge" gives ["old","bridge"]; "Bridge of Old
        // Town" counts 2 to 1 to 0 and is added, while "Old Mill" stops at "bridge".
        String[] queryByWords = query.toLowerCase().split(" ");
        List<Point> pointsFiltered = new ArrayList<>();
        for(Point p: points) {
            String content = p.getName().toLowerCase();
            int numberOfMatches = queryByWords.length;
            for(String queryByWord: queryByWords) {
                if(content.contains(queryByWord)) {
                    if(--numberOfMatches == 0) {
                        pointsFiltered.add(p);
                    }
                } else {
                    break;
                }
            }
        }
        return pointsFiltered;
    }

    private class SearchWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after each edit, keeping the text for saved state and swapping in a new
            // filtered list before redrawing.
            searchQuery = searchEt.getText().toString();
            pointsFiltered = performSearch(points, searchQuery);
            populateList();
        }
    }
}
