package com.lanretor.lianliankan.view;

/**
 * Receives the remaining refresh and tip counts whenever they change.
 */
public interface OnToolsChangeListener {
	void onRefreshChanged(int count);

	void onTipChanged(int count);
}
