/*
 * Robolectric tests that drive MainActivity through its game view. They tap cells, advance the
 * main looper one second at a time to run the countdown, press dialog buttons and menu items, and
 * read the board, counters and stored preferences. Each test calls start for a fresh activity.
 * Calling start again inside a test acts as a relaunch that keeps saved preferences. Boards are
 * built by writing the package-private map and selected directly.
 */
package com.lanretor.lianliankan.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import cn.domob.android.ads.DomobAdView;

import com.lanretor.lianliankan.*;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	ActivityController<MainActivity> controller;
	MainActivity activity;
	GameView game;
	static final int FULL = GameView.COLS * GameView.ROWS;

	void start() {
		// ShadowMediaPlayer needs media info for a data source before the music can be prepared;
		// here every source is a 1000000 ms track that prepares with no delay.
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

	/**
	 * One second per idle, so the view's self-reposting tick runs once per step.
	 */
	void tick(int seconds) {
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/**
	 * Taps the centre of 1-based cell (x, y): with 100 by 100 cells, tap(2, 3) lands at 150, 250.
	 */
	void tap(int x, int y) {
		int w = game.getWidth() / GameView.COLS, h = game.getHeight() / GameView.ROWS;
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				(x - 1) * w + w / 2, (y - 1) * h + h / 2, 0));
	}

	/**
	 * Counts nonzero cells over the whole map, border included; a fresh board gives 48.
	 */
	int tiles() {
		int n = 0;
		for (int[] column : game.map) {
			for (int kind : column) {
				n += kind == 0 ? 0 : 1;
			}
		}
		return n;
	}

	// 9s, with kind 1 at a, kindB at b and the other cells given empty
	void board(int kindB, int... xy) {
		for (int x = 1; x <= GameView.COLS; x++) {
			for (int y = 1; y <= GameView.ROWS; y++) {
				game.map[x][y] = 9;
			}
		}
		// Ints are read in pairs, so i == 0 is a, i == 2 is b and later pairs are emptied.
		for (int i = 0; i < xy.length; i += 2) {
			game.map[xy[i]][xy[i + 1]] = i == 0 ? 1 : i == 2 ? kindB : 0;
		}
		game.selected = null;
	}

	/**
	 * Taps a then b and reports whether both emptied; the score must rise by exactly 10 on a clear
	 * and stay put otherwise.
	 */
	boolean joins(int kindB, int... xy) {
		board(kindB, xy);
		int score = game.Score;
		tap(xy[0], xy[1]);
		tap(xy[2], xy[3]);
		boolean cleared = game.map[xy[0]][xy[1]] == 0 && game.map[xy[2]][xy[3]] == 0;
		assertEquals(cleared ? score + 10 : score, game.Score);
		return cleared;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Compares each play cell's centre pixel with the centre of its tile bitmap, theme + kind - 1,
	 * so it needs a full board drawn in the given theme.
	 */
	void assertDrawn(int theme) {
		assertEquals(theme, game.Theme);
		Bitmap shot = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
		game.draw(new Canvas(shot));
		int w = game.getWidth() / GameView.COLS, h = game.getHeight() / GameView.ROWS;
		for (int x = 1; x <= GameView.COLS; x++) {
			for (int y = 1; y <= GameView.ROWS; y++) {
				Bitmap tile = BitmapFactory.decodeResource(activity.getResources(), theme + game.map[x][y] - 1);
				assertEquals(tile.getPixel(tile.getWidth() / 2, tile.getHeight() / 2),
						shot.getPixel((x - 1) * w + w / 2, (y - 1) * h + h / 2));
			}
		}
	}

	@Test
	public void launch() {
		start();
		assertEquals(FULL, tiles());
		assertDrawn(R.drawable.cartoon1);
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
		// The two-turn route runs from (2,3) down to (2,4), across to (4,4) and up to (4,3). In
		// the three-turn case every two-turn corner pair meets a 9. Round the outside passes
		// through border column 0.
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
		// Empties cells 1 to 46, leaving only cell 0 at (1,1) and cell 47 at (6,8), so this one
		// clear empties the board.
		for (int i = 1; i < FULL - 1; i++) {
			game.map[i % GameView.COLS + 1][i / GameView.COLS + 1] = 0;
		}
		tap(1, 1);
		tap(6, 8);
		idle();
		assertEquals("Level 1 cleared! Score: 110. Highest score: 110.\nTime used: 0 s", message());
		click(Dialog.BUTTON_POSITIVE);
		assertEquals(2, game.Pass);
		assertEquals(110, game.Score);
		assertEquals(FULL, tiles());
		assertFalse(game.is_dialog);
	}

	@Test
	public void timeOutOpensFailDialogAndNewGame() {
		start();
		tap(1, 1);
		game.Score = 30;
		// After 99 ticks leftTime is 1 and no dialog is open; the 100th tick reaches 0 and sets
		// mode 2. The extra tick shows the countdown held at 0.
		tick(game.getTotalTime() - 1);
		assertNull(ShadowDialog.getLatestDialog());
		tick(1);
		idle();
		assertTrue(message().startsWith("Time is up at level 1. Score: 30."));
		tick(1);
		assertEquals(0, progress());
		click(Dialog.BUTTON_POSITIVE);
		assertEquals(1, game.Pass);
		assertEquals(0, game.Score);
		tick(1);
		assertEquals(game.getTotalTime() - 1, progress());
	}

	@Test
	public void toolsChangeTheBoardAndStopAtZero() {
		start();
		// For left 2, 1 and 0 each refresh shuffles and each tip clears a pair, giving 46, 44 and
		// 42 tiles. At -1 both counters are 0, so the board and the count stay unchanged.
		for (int left = 2; left >= -1; left--) {
			String before = Arrays.deepToString(game.map);
			activity.findViewById(R.id.refresh_btn).performClick();
			assertEquals(Math.max(left, 0) + "", text(R.id.text_refresh_num));
			assertEquals(left < 0, before.equals(Arrays.deepToString(game.map)));
			activity.findViewById(R.id.tip_btn).performClick();
			assertEquals(Math.max(left, 0) + "", text(R.id.text_tip_num));
			assertEquals(left < 0 ? 42 : 46 - 2 * (2 - left), tiles());
		}
	}

	@Test
	public void menuNewGameAndRearrange() {
		start();
		String before = Arrays.deepToString(game.map);
		select(R.id.menu_shuaxin);
		assertNotEquals(before, Arrays.deepToString(game.map));
		game.Pass = 3;
		game.Score = 50;
		game.map[1][1] = 0;
		select(R.id.menu_new_game);
		assertEquals(1, game.Pass);
		assertEquals(0, game.Score);
		assertEquals(FULL, tiles());
	}

	@Test
	public void pauseStopsTimerAndMusicResumeGoesOn() {
		start();
		// EMULATE makes the player act like a real one on calls in a wrong state instead of
		// failing.
		shadowOf(GameView.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Two ticks give 98; three ticks while paused leave it there, and one tick after resume
		// gives 97.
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

	void select(int id) {
		shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
	}

	MenuItem item(int id) {
		return shadowOf(activity).getOptionsMenu().findItem(id);
	}

	String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void themeIsDrawnCheckedAndKept() {
		start();
		select(R.id.menu_theme_fruit);
		assertDrawn(R.drawable.fruit_1);
		assertTrue(item(R.id.menu_theme_fruit).isChecked());
		start();
		assertDrawn(R.drawable.fruit_1);
		assertTrue(item(R.id.menu_theme_fruit).isChecked());
		activity.getSharedPreferences("lianliankan", 0).edit().putInt("theme", 1).commit();
		start();
		assertTrue(item(R.id.menu_theme_cartoon).isChecked());
	}

	@Test
	public void silentModeIsSwitchedAndKept() {
		start();
		select(R.id.menu_silent_mode);
		assertFalse(GameView.player.isPlaying());
		assertEquals("Silent mode: on", item(R.id.menu_silent_mode).getTitle().toString());
		assertEquals("Sound is off", ShadowToast.getTextOfLatestToast());
		start();
		assertFalse(GameView.player.isPlaying());
		select(R.id.menu_silent_mode);
		assertTrue(GameView.player.isPlaying());
		assertEquals("Sound is on", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutHelpAndFeedbackOpen() {
		start();
		select(R.id.menu_about);
		assertEquals("Tile Match 1.0\n" + activity.getString(R.string.game_about_content), message());
		select(R.id.menu_help);
		assertEquals(activity.getString(R.string.help), message());
		// The feedback dialog's send button logs the text under the MobclickAgent tag, which the
		// last assertion reads.
		select(R.id.menu_feedback);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("nice");
		click(Dialog.BUTTON_POSITIVE);
		assertEquals("feedback: nice", ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
	}

	@Test
	public void exitAsksAndKeepsHighestScore() throws Exception {
		start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(Dialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		game.Score = 500;
		select(R.id.menu_exit);
		click(Dialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// The relaunch runs out of time to read the highest score kept at exit. It then spends a
		// tip, so destroying stores an encrypted 2 under help; encrypt gives the same hex for the
		// same text, so the strings can be compared.
		start();
		tick(game.getTotalTime());
		idle();
		assertTrue(message().endsWith("Highest score: 500.\nTime used: 100 s"));
		activity.findViewById(R.id.tip_btn).performClick();
		controller.destroy();
		assertEquals(new com.lanretor.utils.DesUtils(activity.getPackageName()).encrypt("2"),
				activity.getSharedPreferences("lianliankan", 0).getString("help", ""));
	}

	@Test
	public void adsShowBannerAndWebViewOnlyWhenAdHostAnswers() throws Exception {
		// The local server answers 200 with no body; the first pass runs without it and the second
		// with it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		for (int answers = 0; answers < 2; answers++) {
			if (answers == 1) {
				server.start();
			}
			start();
			ViewGroup content = activity.findViewById(android.R.id.content);
			assertTrue(content.getChildAt(1) instanceof DomobAdView);
			// Polls for up to 2 s for a third content child, idling so posted work lands; the
			// WebView and its URL must appear only when the server answers.
			for (int i = 0; i < 20 && content.getChildCount() < 3; i++) {
				Thread.sleep(100);
				idle();
			}
			assertEquals(answers == 1 ? "http://appads.techsailor.cn/" : null,
					content.getChildCount() < 3 ? null : shadowOf((WebView) content.getChildAt(2)).getLastLoadedUrl());
		}
		server.stop(0);
	}
}
