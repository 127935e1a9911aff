// Stand-in for the analytics SDK's feedback screen: a dialog that logs the
// text sent.
package com.mobclick.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

public class MobclickAgent {

	/**
	 * Only logs the text; the SDK opens its own feedback screen.
	 */
	public static void openFeedbackActivity(Context context) {
		final EditText text = new EditText(context);
		new AlertDialog.Builder(context).setTitle("Feedback").setView(text)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i("MobclickAgent", "feedback: " + text.getText());
					}
				}).setNegativeButton("Cancel", null).show();
	}
}
