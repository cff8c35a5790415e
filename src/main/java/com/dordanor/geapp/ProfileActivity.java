/*
 * Shows the signed-in user's profile, with name and surname from SessionManager and a circular
 * profile picture. The picture comes, in order of preference, from saved instance state, from a
 * file in internal storage when the session marks it offline, or from a remote URL loaded through
 * the shared Volley ImageLoader. A bundled placeholder stands in until a real bitmap arrives, or
 * if none does. onResume draws whatever image holds, and Home/Up goes back to LoginActivity or
 * MainActivity according to the origin passed in the launching intent.
 */
package com.dordanor.geapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dordanor.geapp.app.Controller;
import com.dordanor.geapp.helper.SessionManager;
import com.dordanor.geapp.util.BitmapFunctions;

public class ProfileActivity extends AppCompatActivity {

	private static final String TAG = ProfileActivity.class.getSimpleName();
	/**
	 * Origin values read from the KEY_ORIGIN extra; with any other value, Home/Up starts nothing
	 * and falls through to the default handling.
	 */
	private static final int ACTIVITY_LOGIN = 0;
	private static final int ACTIVITY_MAIN = 1;
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int REQUEST_IMAGE_EDIT = 2;
	private static final String KEY_BITMAP = "bitmap";
	private static final String KEY_ORIGIN = "origin";
		
	private Toolbar toolbar;
	private ImageView imgLogo;
	private ImageView imgBall;
	private ImageView imgProfile;
	private TextView txtMessage;
	private TextView txtNameWarning;
	private TextView txtSurnameWarning;
	private TextView txtDateWarning;
	private EditText editName;
	private EditText editSurname;
	private Button btnDate;
	private Button btnSave;
	private ImageButton btnEditImage;
	private Bitmap image;
	/**
	 * Kept in saved state so that a recreated activity still knows where Up should lead.
	 */
	private int origin;
	private Uri outputFileUri;
	
	private SessionManager session;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		imgLogo = (ImageView)findViewById(R.id.profile_image_logo);
		imgBall = (ImageView)findViewById(R.id.profile_image_ball);
		imgProfile = (ImageView)findViewById(R.id.profile_image_user);
		txtMessage = (TextView)findViewById(R.id.profile_text_general);
		txtNameWarning = (TextView)findViewById(R.id.profile_text_namewarning);
		txtSurnameWarning = (TextView)findViewById(R.id.profile_text_surnamewarning);
		txtDateWarning = (TextView)findViewById(R.id.profile_text_birthdatewarning);
		editName = (EditText)findViewById(R.id.profile_edit_name);
		editSurname = (EditText)findViewById(R.id.profile_edit_surname);
		btnDate = (Button)findViewById(R.id.profile_btn_birthdate);
		btnSave = (Button)findViewById(R.id.profile_btn_save);
		btnEditImage = (ImageButton)findViewById(R.id.profile_btn_image);
		
		imgLogo.setVisibility(View.INVISIBLE);
		imgBall.setVisibility(View.INVISIBLE);
		
		// Inicializo SessionManager
		session = new SessionManager(getApplicationContext());
		
		// Cargo el origen de la activity, es decir, si fue lanzado
		// desde el Login o desde el Main.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ORIGIN)) {
			// Saved state is read first; when neither it nor the intent extra holds a value, the
			// origin is ACTIVITY_LOGIN.
			origin = savedInstanceState.getInt(KEY_ORIGIN);
		} else {
			origin = getIntent().getIntExtra(KEY_ORIGIN,ACTIVITY_LOGIN); // Por omision se asume llamada desde LoginActivity.
		}
		
		if (image == null) {
			if (savedInstanceState != null && savedInstanceState.containsKey(KEY_BITMAP)) {
				image = (Bitmap)savedInstanceState.getParcelable(KEY_BITMAP);
			} else {
				if (session.hasImage() && session.isImageOffline()) {
					// Passes the image view's layout width and height as the target size for
					// decoding the stored file.
					image = BitmapFunctions.decodeSampledBitmapFromInternalStorage(session.getImage(),
							imgProfile.getLayoutParams().width, imgProfile.getLayoutParams().height);
				} else if (session.hasImage()) {
					// The listener may run later, after onResume has drawn the placeholder; when
					// it delivers a bitmap it replaces image and draws it directly, since onResume
					// is not called again for it.
					Controller.getInstance().getImageLoader().get(session.getImage(), new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							// A response with a null bitmap is skipped, leaving the current image
							// in place.
							if (response.getBitmap() != null) {
								image = response.getBitmap();
								imgProfile.setImageBitmap(BitmapFunctions.getCircleBitmap(image));
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							// The placeholder stays
						}
					});
				}
				// Until the user's own picture is there, or when it can't be had, the placeholder shows
				if (image == null) {
					image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_profile_image);
				}
			}
		}
		editName.setText(session.getName());
		editSurname.setText(session.getSurname());
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(KEY_ORIGIN, origin);
		// Only a present bitmap is saved, as the copy made by copy(config, false). Any failure is
		// only logged, so state saving goes on without the picture.
		if (image != null) {
			try {
				savedInstanceState.putParcelable(KEY_BITMAP, image.copy(image.getConfig(), false));
			} catch (Exception ex) {
				Log.e(TAG,ex.getMessage());
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onCreate falls back to the placeholder whenever the other sources leave image null, so a
		// bitmap is normally there to round here.
		imgProfile.setImageBitmap(BitmapFunctions.getCircleBitmap(image));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here; Home/Up returns to the origin activity.
		switch (item.getItemId()) {
			case android.R.id.home:
				// From Login a fresh LoginActivity is started; from Main the flags bring back the
				// existing MainActivity and close what is above it.
				if (origin == ACTIVITY_LOGIN) {
					Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if (origin == ACTIVITY_MAIN) {
					Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
		}
		// Reached for every item, Home included, so the result comes from the default handling
		// even after an activity was started.
		return super.onOptionsItemSelected(item);
	}
}
