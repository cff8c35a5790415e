/*
 * Collects name, surname, email, two password entries and acceptance of the terms, then checks
 * them in order. It sends a sign-up request through RESTHandler while a spinning ball replaces the
 * form. The outcome arrives as a broadcast on Config.REST_INTENT. On success the name and surname
 * go into SessionManager, and LoginActivity is started with the email, password and login response
 * type as extras; on error the server's message is shown. The receiver is live only between
 * onStart and onStop, and the terms text view opens TermsConditionsActivity.
 */
package com.dordanor.geapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.helper.RESTHandler;
import com.dordanor.geapp.helper.SessionManager;

public class RegisterActivity extends ActionBarActivity {
	
	private Toolbar toolbar;
	private SessionManager session;
	private ImageView spinningBall;
	private ImageView logo;
	private Animation spinningAnim;
	private EditText inputName;
	private EditText inputSurname;
	private EditText inputEmail;
	private EditText inputPassword;
	private EditText inputPassword2;
	private CheckBox checkTyC;
	private TextView textTyC;
	private TextView textWarning;
	private Button button;
	private RelativeLayout layoutTyC;
	/**
	 * Filled in by checkForm from the inputs; the receiver reads name, surname, email and password
	 * after the reply, so they must still hold what was sent.
	 */
	private String name;
	private String surname;
	private String email;
	private String password;
	private String password2;
	private RESTHandler RESTsender;
	/**
	 * Registered in onStart and unregistered in onStop, both times using the instance created in
	 * onCreate.
	 */
	private BroadcastReceiver RESTreceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
        // Inicializo la Toolbar
		toolbar = (Toolbar)findViewById(R.id.register_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
        // Inicializo referencias de la vista
		spinningBall = (ImageView)findViewById(R.id.register_image_ball);
		logo = (ImageView)findViewById(R.id.register_image_logo);
        inputName = (EditText)findViewById(R.id.register_edit_name);
        inputSurname = (EditText)findViewById(R.id.register_edit_surname);
        inputEmail = (EditText)findViewById(R.id.register_edit_email);
        inputPassword = (EditText)findViewById(R.id.register_edit_password);
        inputPassword2 = (EditText)findViewById(R.id.register_edit_password2);
        checkTyC = (CheckBox)findViewById(R.id.register_check_tyc);
		textTyC = (TextView)findViewById(R.id.register_text_tyc);
        textWarning = (TextView)findViewById(R.id.register_text_warning);
        button = (Button)findViewById(R.id.register_btn);
        layoutTyC = (RelativeLayout)findViewById(R.id.register_layout_tyc);
		spinningBall.setVisibility(View.INVISIBLE);
        spinningAnim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.waiting_rotate);
        
        // Inicializacion de SessionManager
        session = new SessionManager(getApplicationContext());
        
        // Inicializacion de RESTHandler y BroadcastReceiver
        RESTsender = new RESTHandler(getApplicationContext());
		
        RESTreceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,Intent intent) {
				// Restores the form for every broadcast with this action before looking at the
				// status.
				stopAnimation();
				if(intent.hasExtra("status")) {
					int status = intent.getIntExtra("status", -1);
					if (status == Config.REST_SUCCESS) {
						// Guardar datos en SessionManager
						session.updateName(name);
						session.updateSurname(surname);
						
						// Vuelvo a la pantalla de LoginActivity.
						Intent loginIntent = new Intent(RegisterActivity.this,LoginActivity.class);
						// Passes the credentials just registered, along with the login response
						// type, for LoginActivity to use.
						loginIntent.putExtra("type", Config.RESPONSE_TYPE_LOGIN);
						loginIntent.putExtra("email", email);
						loginIntent.putExtra("password", password);
						startActivity(loginIntent);
					} else if (status == Config.REST_ERROR) {
						if (intent.hasExtra("message")) {
							textWarning.setText(intent.getStringExtra("message"));
							textWarning.setTextColor(getResources().getColor(R.color.login_text_warning));
						}
					}
				}
			}
		};
        	        
        // Defino el listener para el boton de registro.
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textWarning.setText("");
				// On failure checkForm writes its own warning into the text that was just cleared,
				// so no request is sent and the message shows.
				if (checkForm()) {
					signUp();
				}
			}
		});
        
        // Defino el listener para el TextView de Terminos y Condiciones.
        textTyC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RegisterActivity.this, TermsConditionsActivity.class);
				// Brings an existing TermsConditionsActivity in the task to the front if there is
				// one, rather than opening another.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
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
		getMenuInflater().inflate(R.menu.menu_register, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here; Home/Up returns to LoginActivity.
		boolean processed;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Started without the clear-top flags used for the terms screen.
			Intent i = new Intent(RegisterActivity.this,LoginActivity.class);
			startActivity(i);
			processed = true;
		} else {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}
	
	/**
	 * Hides every form control and the warning while the request is in flight, so the button can't
	 * send a second request until stopAnimation runs on the reply.
	 */
	private void startAnimation() {
		hideKeyboard();
		spinningBall.setVisibility(View.VISIBLE);
		inputName.setVisibility(View.INVISIBLE);
		inputSurname.setVisibility(View.INVISIBLE);
		inputEmail.setVisibility(View.INVISIBLE);					
		inputPassword.setVisibility(View.INVISIBLE);					
		inputPassword2.setVisibility(View.INVISIBLE);					
		// The warning is hidden here, not cleared; stopAnimation makes it visible again with
		// whatever the receiver writes into it.
		textWarning.setVisibility(View.INVISIBLE);
		checkTyC.setVisibility(View.INVISIBLE);
		textTyC.setVisibility(View.INVISIBLE);
		button.setVisibility(View.INVISIBLE);	
		layoutTyC.setVisibility(View.INVISIBLE);
		spinningBall.startAnimation(spinningAnim);
	}
	
	private void stopAnimation() {
		spinningBall.clearAnimation();
		spinningBall.setVisibility(View.INVISIBLE);
		inputName.setVisibility(View.VISIBLE);
		inputSurname.setVisibility(View.VISIBLE);
		inputEmail.setVisibility(View.VISIBLE);					
		inputPassword.setVisibility(View.VISIBLE);					
		inputPassword2.setVisibility(View.VISIBLE);					
		textWarning.setVisibility(View.VISIBLE);
		checkTyC.setVisibility(View.VISIBLE);
		textTyC.setVisibility(View.VISIBLE);
		layoutTyC.setVisibility(View.VISIBLE);
		button.setVisibility(View.VISIBLE);	
	}
		
	/**
	 * Checks the fields one at a time and stops at the first problem, so only one warning shows.
	 * For example, an empty surname gives register_error_surname without the email, the passwords
	 * or the terms being looked at. Returns true only when every check passes.
	 */
	private boolean checkForm() {
    	boolean ok = false;			// Flag que indica si los datos ingresados son correctos.
    	name = inputName.getText().toString();
		// Only a length of zero counts as empty, so a name made of spaces passes.
		if (name.length() == 0) {
			textWarning.setText(R.string.register_error_name);
		} else {
	    	surname = inputSurname.getText().toString();
			if (surname.length() == 0) {
				textWarning.setText(R.string.register_error_surname);
			} else {
				email = inputEmail.getText().toString();
				if (email.length() == 0) {
					textWarning.setText(R.string.register_error_email);
				} else {
					password = inputPassword.getText().toString();
					if (password.length() == 0) {
						textWarning.setText(R.string.register_error_passwd1);
					} else {
						password2 = inputPassword2.getText().toString();
						// Both entries must be non-empty and equal in content: "abc" and "abd"
						// give register_error_passwd_match even when the terms box is ticked.
						if (password2.length() == 0)
							textWarning.setText(R.string.register_error_passwd2);
						else if (!password.equals(password2))
							textWarning.setText(R.string.register_error_passwd_match);
						else if (!checkTyC.isChecked())
							textWarning.setText(R.string.register_error_tyc);
						else
							ok = true;
					} // if (password == "")
				} // if (email == "")	
			} // if (surname == "")
		} // if (name == "")
		return ok;
    }
    
	private void hideKeyboard() {
		View currFocus = getCurrentFocus();
		// Without a focused view there is no window token from which to hide the keyboard.
		if (currFocus != null) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(currFocus.getWindowToken(),0);
		}
	}
	
	private void signUp() {
		startAnimation();

		// The fields were set by the checkForm call just before this, and the reply comes back
		// through RESTreceiver.
		RESTsender.signUp(name,surname,email,password);
	}
}
