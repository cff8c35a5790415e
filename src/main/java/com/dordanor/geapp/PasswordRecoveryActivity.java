/*
 * Lets a user request a password recovery email. The button checks the typed address, hides the
 * form behind a spinning ball and asks RESTHandler to send the request. The outcome comes back as
 * a broadcast on Config.REST_INTENT, and the receiver restores the form. On success it shows a
 * dialog offering a return to LoginActivity or a resend; on error it writes the server's message
 * under the field. The receiver only listens between onStart and onStop, so a result broadcast
 * while the activity is stopped is not seen.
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
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.RESTHandler;

public class PasswordRecoveryActivity extends ActionBarActivity {

	private static final String TAG = PasswordRecoveryActivity.class.getSimpleName();
	
	private Toolbar toolbar;
	private EditText inputEmail;
	private Button btnRecovery;
	private TextView textWarningMail;
	private ImageView spinningBall;
	/**
	 * The address last accepted by the button; the resend option in the success dialog reuses it
	 * rather than reading the field again.
	 */
	private String email;
	private Animation spinningAnim;
	private RESTHandler RESTsender;
	private BroadcastReceiver RESTreceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_recovery);
		
		toolbar = (Toolbar) findViewById(R.id.passw_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        // Inicializo las referencias a las vistas
        btnRecovery = (Button) findViewById(R.id.passw_btn_recovery);
        inputEmail = (EditText) findViewById(R.id.passw_edit_email);
        textWarningMail = (TextView)findViewById(R.id.passw_text_mailwarning);
        spinningBall = (ImageView)findViewById(R.id.passw_image_ball);
        spinningBall.setVisibility(View.INVISIBLE);
        spinningAnim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.waiting_rotate);
                
        // Inicializo RESTHandler y BroadcastReceiver
        RESTsender = new RESTHandler(getApplicationContext());
        RESTreceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,Intent intent) {
				// Runs on every broadcast with the REST action, whatever its status, so the form
				// comes back even when the status is missing or unknown.
				stopAnimation();
				if(intent.hasExtra("status")) {
					// A missing status would read as -1, but the hasExtra check above already
					// skips that case.
					int status = intent.getIntExtra("status", -1);
					if (status == Config.REST_SUCCESS) {
						LayoutInflater inflater = getLayoutInflater();
						View dialogLayout = inflater.inflate(R.layout.dialog_message, null);
						ImageView image = (ImageView)dialogLayout.findViewById(R.id.msgdialog_logo);
						TextView title = (TextView)dialogLayout.findViewById(R.id.msgdialog_title);
						TextView text = (TextView)dialogLayout.findViewById(R.id.msgdialog_text);
						image.setImageResource(R.mipmap.ic_launcher);
						title.setText(R.string.passwd_success_title);
						text.setText(R.string.passwd_success_sending);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(PasswordRecoveryActivity.this);
						builder.setView(dialogLayout)
							.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(PasswordRecoveryActivity.this, LoginActivity.class);
									// CLEAR_TOP together with SINGLE_TOP returns to an existing
									// LoginActivity in the task and closes what is above it,
									// instead of stacking a new instance.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(intent);
								}})
							.setNegativeButton(R.string.passwd_btn_resend,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									sendPasswordRecoveryMail();
								}})
							.show();
					} else if (status == Config.REST_ERROR) {
						if (intent.hasExtra("message")) {
							// Without a message extra the warning stays empty, since
							// startAnimation cleared it before the request.
							textWarningMail.setText(intent.getStringExtra("message"));
							textWarningMail.setTextColor(getResources().getColor(R.color.login_text_warning));
						}
					}
				}
			}
		};
		
		// Defino el listener para el botón de recuperación
		btnRecovery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textWarningMail.setText("");
				email = inputEmail.getText().toString();
				if (email.trim().length() > 0) {
					sendPasswordRecoveryMail();
				} else {
					textWarningMail.setText(R.string.login_email_missing);
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so each start registers the receiver exactly once.
		registerReceiver(RESTreceiver, new IntentFilter(Config.REST_INTENT));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(RESTreceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_password_recovery, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here; Home/Up returns to LoginActivity.
		boolean processed;
		
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent i = new Intent(PasswordRecoveryActivity.this, LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			processed = true;
		} else {
			processed = super.onOptionsItemSelected(item);
		}
		// True for Home after launching LoginActivity; every other item goes to the default
		// handling.
		return processed;
	}

	private void sendPasswordRecoveryMail() {
		startAnimation();

		// The answer arrives later through RESTreceiver, which ends the animation.
		RESTsender.sendPasswordEmail(email);
	}
	
	/**
	 * Hides the keyboard, the field and the button while the request runs, so the button can't be
	 * pressed again until a result broadcast calls stopAnimation.
	 */
	private void startAnimation() {
		hideKeyboard();
		spinningBall.setVisibility(View.VISIBLE);
		btnRecovery.setVisibility(View.INVISIBLE);
		inputEmail.setVisibility(View.INVISIBLE);
		textWarningMail.setText("");
		spinningBall.startAnimation(spinningAnim);
	}
	
	private void stopAnimation() {
		spinningBall.clearAnimation();
		spinningBall.setVisibility(View.INVISIBLE);
		// Leaves the warning text alone, so the receiver can fill it in after this call.
		btnRecovery.setVisibility(View.VISIBLE);
		inputEmail.setVisibility(View.VISIBLE);					
	}
	
	private void hideKeyboard() {
		View currFocus = getCurrentFocus();
		// With nothing focused there is no window token to pass, so the keyboard is left as it is.
		if (currFocus != null) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(currFocus.getWindowToken(),0);
		}
	}
	
}
