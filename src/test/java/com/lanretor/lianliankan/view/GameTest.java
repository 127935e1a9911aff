package com.lanretor.lianliankan.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanretor.lianliankan.MainActivity;
import com.lanretor.lianliankan.MyDialog;
import com.lanretor.lianliankan.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	ActivityController<MainActivity> controller;
	MainActivity activity;
	GameView game;

	void start() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000000, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		game = activity.findViewById(R.id.game_view);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	int progress() {
		return ((SeekBar) activity.findViewById(R.id.timer)).getProgress();
	}

	void tick(int seconds) {
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	void tap(int x, int y) {
		int w = game.getWidth() / GameView.COLS, h = game.getHeight() / GameView.ROWS;
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				(x - 1) * w + w / 2, (y - 1) * h + h / 2, 0));
	}

	int tiles() {
		int n = 0;
		for (int[] column : game.map) {
			for (int kind : column) {
				n += kind == 0 ? 0 : 1;
			}
		}
		return n;
	}

	// fills the board with 9s, then puts kind 1 at a, kindB at b and empties the other cells given
	void board(int kindB, int... xy) {
		for (int x = 1; x <= GameView.COLS; x++) {
			for (int y = 1; y <= GameView.ROWS; y++) {
				game.map[x][y] = 9;
			}
		}
		for (int i = 0; i < xy.length; i += 2) {
			game.map[xy[i]][xy[i + 1]] = i == 0 ? 1 : i == 2 ? kindB : 0;
		}
		game.selected = null;
	}

	boolean joins(int kindB, int... xy) {
		board(kindB, xy);
		int score = game.Score;
		tap(xy[0], xy[1]);
		tap(xy[2], xy[3]);
		boolean cleared = game.map[xy[0]][xy[1]] == 0 && game.map[xy[2]][xy[3]] == 0;
		assertEquals(cleared ? score + 10 : score, game.Score);
		return cleared;
	}

	MyDialog endDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (MyDialog) ShadowDialog.getLatestDialog();
	}

	void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launch() {
		start();
		assertEquals(R.drawable.cartoon1, game.Theme);
		assertEquals(GameView.COLS * GameView.ROWS, tiles());
		Bitmap shot = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
		game.draw(new Canvas(shot));
		int w = game.getWidth() / GameView.COLS, h = game.getHeight() / GameView.ROWS;
		for (int x = 1; x <= GameView.COLS; x++) {
			for (int y = 1; y <= GameView.ROWS; y++) {
				Bitmap tile = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.cartoon1 + game.map[x][y] - 1);
				assertEquals(tile.getPixel(tile.getWidth() / 2, tile.getHeight() / 2),
						shot.getPixel((x - 1) * w + w / 2, (y - 1) * h + h / 2));
			}
		}
		assertEquals(game.getTotalTime(), ((SeekBar) activity.findViewById(R.id.timer)).getMax());
		assertEquals(game.getTotalTime(), progress());
		assertEquals("3", text(R.id.text_refresh_num));
		assertEquals("3", text(R.id.text_tip_num));
		assertTrue(GameView.player.isPlaying());
	}

	@Test
	public void pathRules() {
		start();
		assertTrue("straight", joins(1, 2, 3, 4, 3, 3, 3));
		assertTrue("one turn", joins(1, 2, 3, 3, 4, 3, 3));
		assertTrue("two turns", joins(1, 2, 3, 4, 3, 2, 4, 3, 4, 4, 4));
		assertTrue("round the outside", joins(1, 1, 3, 1, 6));
		assertFalse("blocked", joins(1, 2, 3, 4, 3));
		assertFalse("three turns", joins(1, 2, 2, 4, 4, 3, 2, 3, 3, 4, 3));
		assertFalse("other kind", joins(2, 2, 3, 3, 3));
		// the other tile is now the selection
		game.map[2][4] = 2;
		game.map[2][3] = 0;
		tap(2, 4);
		assertEquals(0, game.map[3][3]);
	}

	@Test
	public void winOpensSuccessDialogAndNextLevel() {
		start();
		board(1, 1, 1, 6, 8);
		for (int i = 1; i < GameView.COLS * GameView.ROWS - 1; i++) {
			game.map[i % GameView.COLS + 1][i / GameView.COLS + 1] = 0;
		}
		tap(1, 1);
		tap(6, 8);
		MyDialog dialog = endDialog();
		assertEquals("Level 1 cleared! Score: 110. Highest score: 110.\nTime used: 0 s",
				shadowOf(dialog).getMessage().toString());
		click(dialog, Dialog.BUTTON_POSITIVE);
		assertEquals(2, game.Pass);
		assertEquals(110, game.Score);
		assertEquals(GameView.COLS * GameView.ROWS, tiles());
		assertFalse(game.is_dialog);
	}

	@Test
	public void timeOutOpensFailDialogAndNewGame() {
		start();
		tap(1, 1);
		game.Score = 30;
		tick(game.getTotalTime() - 1);
		assertNull(ShadowDialog.getLatestDialog());
		tick(1);
		MyDialog dialog = endDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Time is up at level 1. Score: 30."));
		tick(1);
		assertEquals(0, progress());
		click(dialog, Dialog.BUTTON_POSITIVE);
		assertEquals(1, game.Pass);
		assertEquals(0, game.Score);
		tick(1);
		assertEquals(game.getTotalTime() - 1, progress());
	}

	@Test
	public void toolsChangeTheBoardAndStopAtZero() {
		start();
		for (int left = 2; left >= -1; left--) {
			int[][] before = copy();
			activity.findViewById(R.id.refresh_btn).performClick();
			assertEquals(Math.max(left, 0) + "", text(R.id.text_refresh_num));
			assertEquals(left < 0, java.util.Arrays.deepEquals(before, game.map));
			activity.findViewById(R.id.tip_btn).performClick();
			assertEquals(Math.max(left, 0) + "", text(R.id.text_tip_num));
			assertEquals(left < 0 ? 42 : 46 - 2 * (2 - left), tiles());
		}
	}

	int[][] copy() {
		int[][] copy = new int[game.map.length][];
		for (int x = 0; x < copy.length; x++) {
			copy[x] = game.map[x].clone();
		}
		return copy;
	}

	@Test
	public void menuNewGameAndRearrange() {
		start();
		int[][] before = copy();
		shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_shuaxin, 0);
		assertFalse(java.util.Arrays.deepEquals(before, game.map));
		game.Pass = 3;
		game.Score = 50;
		game.map[1][1] = 0;
		shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_new_game, 0);
		assertEquals(1, game.Pass);
		assertEquals(0, game.Score);
		assertEquals(GameView.COLS * GameView.ROWS, tiles());
	}

	@Test
	public void pauseStopsTimerAndMusicResumeGoesOn() {
		start();
		tick(2);
		controller.pause();
		tick(3);
		assertEquals(game.getTotalTime() - 2, progress());
		assertFalse(GameView.player.isPlaying());
		controller.resume();
		assertTrue(GameView.player.isPlaying());
		tick(1);
		assertEquals(game.getTotalTime() - 3, progress());
	}
}
