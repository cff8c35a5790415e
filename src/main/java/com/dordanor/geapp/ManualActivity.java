/*
 * Walks the user through a fixed manual, one step at a time, using parallel resource arrays of
 * titles, texts, screen captures and icons, all indexed by currentStep. onCreate reads the arrays,
 * restores the step from a saved bundle or starts at 0, and loadCurrentStep shows that step. Each
 * button press moves forward one step until the last one. On the last step the button opens the
 * main activity, and it passes a started-route type and id only when the launching intent carried
 * a "routeid" extra. The step survives recreation through the saved bundle, and onDestroy recycles
 * both typed arrays.
 */
package com.dordanor.geapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordanor.geapp.app.Config;

public class ManualActivity extends Activity {

	private static final String KEY_CURRENT_STEP = "current_step";
	
	/**
	 * Shared index into all four arrays, so their entries must line up step by step; titles.length
	 * alone decides which step is last.
	 */
	private int currentStep;
	private String[] titles;
	private String[] texts;
	private TypedArray screenCaptures;
	private TypedArray icons;
	
	private ImageView screenCapture;
	private ImageView icon;
	private TextView title;
	private TextView text;
	private Button button;
		
	/**
	 * Read only when the intent has a "routeid" extra, in which case startRoute is true and the
	 * last step forwards this id to the main activity.
	 */
	private int routeId;
	private boolean startRoute;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		
		Intent intent = getIntent();
		if(intent.hasExtra("routeid")){
			startRoute = true;
			routeId = intent.getIntExtra("routeid", -1);
		} else {
			startRoute = false;
		}
		
		// Get manual components
		screenCapture = (ImageView)findViewById(R.id.manual_image_screencapture);
		icon = (ImageView)findViewById(R.id.manual_image_icon);
		title = (TextView)findViewById(R.id.manual_title);
		text = (TextView)findViewById(R.id.manual_text);
		button = (Button)findViewById(R.id.manual_button);
		
		// Get manual info
		titles = getResources().getStringArray(R.array.manual_titles);
		texts = getResources().getStringArray(R.array.manual_texts);
		// Typed arrays hold resources until they are recycled, which onDestroy does for both.
		screenCaptures = getResources().obtainTypedArray(R.array.manual_screencaptures);
		icons = getResources().obtainTypedArray(R.array.manual_icons);

		if (savedInstanceState != null) {
			updateValuesFromBundle(savedInstanceState);
        } else {
        	currentStep = 0;
        }
		
		// Show manual on view
		loadCurrentStep();
		
		button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// For three titles the last index is 2, so pressing on step 2 leaves the manual
            	// and pressing on steps 0 or 1 advances.
            	if(currentStep == titles.length - 1){
            		// Last step reached
            		if(!startRoute){
	            		Intent backToMain = new Intent(ManualActivity.this, MainActivity.class);
	            		// With these flags an existing main activity is brought to the front and
	            		// the activities above it are cleared, rather than a new main activity
	            		// being stacked.
	            		backToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            		ManualActivity.this.startActivity(backToMain);
            		} else {
            			Intent startApp = new Intent(ManualActivity.this, MainActivity.class);
            			startApp.putExtra("type", Config.INTENT_EXTRA_TYPE_ROUTE_STARTED);
            			startApp.putExtra("id", routeId);
            			startApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            		ManualActivity.this.startActivity(startApp);
            		}
            	} else {
            		currentStep++;
                	loadCurrentStep();
            	}
            }
        });
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The superclass call comes first so the view state is saved alongside the step.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(KEY_CURRENT_STEP, currentStep);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		screenCaptures.recycle();
		icons.recycle();
	}
	
	public void updateValuesFromBundle(Bundle savedInstanceState) {
        // A bundle without the key restarts the manual at step 0.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CURRENT_STEP)) {
            currentStep = savedInstanceState.getInt(KEY_CURRENT_STEP, 0);
        } else {
        	currentStep = 0;
        }
    }
	
	private void loadCurrentStep(){
		title.setText(titles[currentStep]);
		text.setText(texts[currentStep]);
		screenCapture.setImageResource(screenCaptures.getResourceId(currentStep, -1));
		icon.setImageResource(icons.getResourceId(currentStep, -1));
		// The last step, reached or restored, relabels the button to finish.
		if(currentStep == titles.length - 1){
			button.setText(R.string.manual_finish);
		}
	}
}
