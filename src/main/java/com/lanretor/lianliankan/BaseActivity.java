/*
 * Loads shared settings when created: the silent-mode flag, and a highest score stored as
 * DES-encrypted hex keyed by the package name, which subclasses read through the protected fields.
 * SaveSilentMode writes the flag back. ShowHelp opens a one-button help dialog on the given
 * context.
 */
package com.lanretor.lianliankan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanretor.utils.DesUtils;

public class BaseActivity extends Activity {

	protected SharedPreferences pref;
	protected int highest_score;
	protected boolean silent_mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = getSharedPreferences("lianliankan", MODE_PRIVATE);
		silent_mode = pref.getBoolean("silent_mode", false);
		// Any failure in decoding or parsing leaves highest_score at 0.
		try {
			DesUtils des = new DesUtils(getApplication().getPackageName());
			highest_score = Integer.parseInt(des.decrypt(pref.getString(
					"highest_score", "")));
		} catch (Exception e) {
			highest_score = 0;
		}
	}

	public void SaveSilentMode(boolean silent) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("silent_mode", silent);
		editor.commit();
	}

	public void ShowHelp(Context context) {
		new AlertDialog.Builder(context).setMessage(R.string.help)
				.setPositiveButton(R.string.alert_dialog_ok, null).show();
	}
}
