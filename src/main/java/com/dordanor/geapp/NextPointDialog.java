/*
 * Shows a two-button dialog that passes the user's choice back to the host activity through
 * NextPointListener: either pick a point or go to the nearest one. The host must implement the
 * interface, and onAttach checks this before the dialog is built. Callers set the first-point flag
 * before showing the dialog. The flag is saved and restored across recreation, so the title and
 * text stay the same.
 */
package com.dordanor.geapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NextPointDialog extends DialogFragment {
	
	public interface NextPointListener {
		public void goToPointSelection();
		public void goToNearestPoint();
	}
	
	/**
	 * The host activity, set in onAttach; both button handlers call into it before dismissing the
	 * dialog.
	 */
	private NextPointListener listener;

	private static final String KEY_FIRST_POINT = "first point";

	/**
	 * True selects the welcome and new-route texts, false the next-point texts; it stays false if
	 * setFirstPoint is never called.
	 */
	private boolean isFirstPoint;
	
	public void setFirstPoint(boolean first) {
		isFirstPoint=first;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the saved flag replaces the field, which starts out false in the new
		// instance.
		if (savedInstanceState != null) {
			isFirstPoint = savedInstanceState.getBoolean(KEY_FIRST_POINT);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View dialogo = getActivity().getLayoutInflater().inflate(R.layout.dialog_newpoint, null);
		TextView title = (TextView)dialogo.findViewById(R.id.pointdialog_title);
		TextView text = (TextView)dialogo.findViewById(R.id.pointdialog_text);
		Button choose_btn = (Button)dialogo.findViewById(R.id.pointdialog_btn_choose);
		Button closest_btn = (Button)dialogo.findViewById(R.id.pointdialog_btn_closest);
		if (isFirstPoint) {
			title.setText(R.string.main_welcome_title);
			text.setText(R.string.main_newroute_text);
		} else {
			title.setText(R.string.main_nextpoint_title);
			text.setText(R.string.main_nextpoint_text);
		}
		choose_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.goToPointSelection();
				getDialog().dismiss();
			}
		});
		closest_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.goToNearestPoint();
				getDialog().dismiss();
			}
		});
		builder.setView(dialogo);
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_FIRST_POINT, isFirstPoint);
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Verify that the host activity implements the callback interface
	    try {
	        // Keep the host as listener so we can send events to it
	        listener = (NextPointListener) activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString()
	                + " must implement NextPointListener");
	    }
	}

}
