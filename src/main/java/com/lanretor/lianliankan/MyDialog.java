/*
 * Shows the end-of-level message with the used time put in place of $1. Its one button reads next
 * level on success and new game otherwise, and it calls gameView.StartPlay(success), so success
 * advances Pass while failure resets the game. Closing the dialog by any means clears
 * gameView.is_dialog.
 */
package com.lanretor.lianliankan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanretor.lianliankan.view.GameView;

public class MyDialog extends AlertDialog implements
		DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	private GameView gameView;
	private boolean success;

	public MyDialog(Context context, GameView gameView, String message,
			int usedTime, boolean success) {
		super(context);
		this.gameView = gameView;
		this.success = success;
		setMessage(message + "\n"
				+ context.getString(R.string.used_time).replace("$1", usedTime + ""));
		setButton(BUTTON_POSITIVE, context.getText(success ? R.string.next_level
				: R.string.new_game), this);
		setOnDismissListener(this);
	}

	public void onClick(DialogInterface dialog, int which) {
		gameView.StartPlay(success);
	}

	public void onDismiss(DialogInterface dialog) {
		gameView.is_dialog = false;
	}
}
