package com.lanretor.lianliankan.view;

/**
 * Receives the seconds left, at game start and on each tick.
 */
public interface OnTimerListener {
	void onTimer(int leftTime);
}
