package com.lanretor.lianliankan.view;

/**
 * Receives the game view's mode on every setMode call.
 */
public interface OnStateListener {
	void OnStateChanged(int StateMode);
}
