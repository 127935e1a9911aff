/*
 * Hosts the tile-matching game screen: wires the GameView's buttons and callbacks, keeps the
 * theme, silent mode and best score in preferences, and adds ads at the top and bottom. GameView
 * reports its remaining time to onTimer, which moves the SeekBar, and reports its state to
 * OnStateChanged, which either stops or releases sound and timer or posts a message to the
 * handler. The handler shows the end-of-round dialog. That dialog's figures come from the SeekBar,
 * so its position must be current when the message arrives. Scores and tool counts are stored
 * encrypted with DesUtils, keyed by the package name.
 */
package com.lanretor.lianliankan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.domob.android.ads.DomobAdView;

import com.lanretor.lianliankan.view.GameView;
import com.lanretor.lianliankan.view.OnStateListener;
import com.lanretor.lianliankan.view.OnTimerListener;
import com.lanretor.lianliankan.view.OnToolsChangeListener;
import com.lanretor.utils.DesUtils;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends BaseActivity implements View.OnClickListener,
		OnTimerListener, OnStateListener, OnToolsChangeListener {

	private ImageButton btnRefresh, btnTip;
	private GameView gameView;
	private SeekBar progress;
	private TextView textRefreshNum, textTipNum;
	private MyDialog dialog;
	private static final String ziipinAd = "http://appads.techsailor.cn/";

	/**
	 * Created with the activity, so its messages are handled on that thread; message 0 shows the
	 * success dialog and message 1 the failure dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// is_dialog is set once a dialog is shown, so a repeated message neither adds the
			// bonus again nor opens a second dialog.
			if (!gameView.is_dialog) {
				// The time still left on the SeekBar is added as a bonus; with a score of 100 and
				// 30 left, the score becomes 130.
				gameView.Score += progress.getProgress();
				// A new best is written at once, not only in quit(); if encryption or saving
				// throws, only the in-memory best changes.
				if (gameView.Score > highest_score) {
					highest_score = gameView.Score;
					try {
						SharedPreferences.Editor editor = pref.edit();
						DesUtils des = new DesUtils(getApplication()
								.getPackageName());
						editor.putString("highest_score",
								des.encrypt(gameView.Score + ""));
						editor.commit();
					} catch (Exception e) {

					}
				}
				switch (msg.what) {
				case 0:
					dialog = new MyDialog(
							MainActivity.this,
							gameView,
							getText(R.string.game_over_success)
									.toString()
									.replace("$1", gameView.Pass + "")
									.replace("$2", gameView.Score + "")
									.replace("$3", highest_score + ""),
							gameView.getTotalTime() - progress.getProgress(),
							true);
					dialog.show();
					gameView.is_dialog = true;
					break;
				case 1:
					dialog = new MyDialog(
							MainActivity.this,
							gameView,
							getText(R.string.game_over_fail)
									.toString()
									.replace("$1", gameView.Pass + "")
									.replace("$2", gameView.Score + "")
									.replace("$3", highest_score + ""),
							gameView.getTotalTime() - progress.getProgress(),
							false);
					dialog.show();
					gameView.is_dialog = true;
					break;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		btnRefresh = (ImageButton) findViewById(R.id.refresh_btn);
		btnTip = (ImageButton) findViewById(R.id.tip_btn);
		gameView = (GameView) findViewById(R.id.game_view);
		progress = (SeekBar) findViewById(R.id.timer);
		textRefreshNum = (TextView) findViewById(R.id.text_refresh_num);
		textTipNum = (TextView) findViewById(R.id.text_tip_num);
		LoadTheme();
		// The SeekBar counts remaining time from getTotalTime() down; it is disabled so the player
		// cannot drag it.
		progress.setMax(gameView.getTotalTime());
		progress.setEnabled(false);

		btnRefresh.setOnClickListener(this);
		textRefreshNum.setOnClickListener(this);
		textTipNum.setOnClickListener(this);
		btnTip.setOnClickListener(this);
		// Listeners are attached before StartPlay so the first timer and tool-count callbacks
		// reach this activity.
		gameView.setOnTimerListener(this);
		gameView.setOnStateListener(this);
		gameView.setOnToolsChangedListener(this);
		Animation transIn = AnimationUtils.loadAnimation(this, R.anim.trans_in);
		btnRefresh.startAnimation(transIn);
		btnTip.startAnimation(transIn);
		gameView.startAnimation(transIn);
		// Sound is set up and the silent_mode preference copied into the view before play starts,
		// so the first round honours it.
		GameView.initSound(this);
		gameView.silent_mode = silent_mode;
		gameView.StartPlay(false);

		// Starts the bottom ad check on a background thread; the top banner below is added at
		// once.
		isWebViewDisplay();
		initDuoMengAd();
	}

	/**
	 * The preference holds the menu item id of the chosen theme, not a drawable; unknown ids fall
	 * through to the cartoon drawable set above.
	 */
	private void LoadTheme() {
		int ThemeTag = pref.getInt("theme", R.id.menu_theme_cartoon);
		int ThemeValue = R.drawable.cartoon1;
		switch (ThemeTag) {
		case R.id.menu_theme_mcake:
			ThemeValue = R.drawable.mcake_1;
			break;
		case R.id.menu_theme_fruit:
			ThemeValue = R.drawable.fruit_1;
			break;
		case R.id.menu_theme_dongwu:
			ThemeValue = R.drawable.dongwu1;
			break;
		case R.id.menu_theme_cartoon:
			ThemeValue = R.drawable.cartoon1;
			break;
		case R.id.menu_theme_food:
			ThemeValue = R.drawable.food1;
			break;
		case R.id.menu_theme_biaoqing:
			ThemeValue = R.drawable.biaoqing1;
			break;
		case R.id.menu_theme_guo:
			ThemeValue = R.drawable.guo1;
			break;
		case R.id.menu_theme_dongxi:
			ThemeValue = R.drawable.dongxi1;
			break;
		case R.id.menu_theme_shengdan:
			ThemeValue = R.drawable.shengdan1;
			break;
		default:
			break;
		}
		gameView.Theme = ThemeValue;
		// Theme must be assigned before LoadTheme, which reads it.
		gameView.LoadTheme();
	}

	private void SaveTheme(int theme) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("theme", theme);
		editor.commit();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.RestartPlay();
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameView.PausePlay();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// quit() saves the best score and the Help and Refresh counts, then finishes;
		// OnStateChanged treats mode 5 as releasing the player and stopping the timer.
		quit();
		gameView.setMode(5);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The button and its counter text do the same thing, so either can be tapped.
		case R.id.refresh_btn:
		case R.id.text_refresh_num:
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			btnRefresh.startAnimation(shake);
			gameView.refreshChange();
			break;
		case R.id.tip_btn:
		case R.id.text_tip_num:
			Animation shake2 = AnimationUtils.loadAnimation(this, R.anim.shake);
			btnTip.startAnimation(shake2);
			gameView.autoClear();
			break;
		}
	}

	public void onTimer(int leftTime) {
		progress.setProgress(leftTime);
	}

	/**
	 * Modes 1 and 2 are posted to the handler instead of opening the dialog here; 3 stops sound
	 * and timer, 5 releases the player.
	 */
	public void OnStateChanged(int StateMode) {
		switch (StateMode) {
		case 1:
			handler.sendEmptyMessage(0);
			break;
		case 2:
			handler.sendEmptyMessage(1);
			break;
		case 3:
			gameView.player.stop();
			gameView.stopTimer();
			break;
		case 5:
			gameView.player.release();
			gameView.stopTimer();
			break;
		default:
			break;
		}
	}

	public void onRefreshChanged(int count) {
		// The count argument is ignored; the label is re-read from the view so it matches its own
		// counter.
		textRefreshNum.setText(gameView.getRefreshNum() + "");
	}

	public void onTipChanged(int count) {
		textTipNum.setText(gameView.getTipNum() + "");
	}

	/**
	 * The best score is taken as the larger of the stored best and the current Score before
	 * saving; any save failure is printed and finish() still runs.
	 */
	public void quit() {
		if (gameView.Score > highest_score) {
			highest_score = gameView.Score;
		}
		try {
			SharedPreferences.Editor editor = pref.edit();
			DesUtils des = new DesUtils(getApplication().getPackageName());
			editor.putString("highest_score",
					des.encrypt(highest_score + ""));
			editor.putString("help", des.encrypt(gameView.Help + ""));
			editor.putString("refresh",
					des.encrypt(gameView.Refresh + ""));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu, menu);
		// A stored id with no matching menu item falls back to the cartoon entry, so findItem
		// below never returns null.
		int theme_menu_id = pref.getInt("theme", R.id.menu_theme_cartoon);
		if (menu.findItem(theme_menu_id) == null) {
			theme_menu_id = R.id.menu_theme_cartoon;
		}
		menu.findItem(theme_menu_id).setChecked(true);

		// The silent item's title is set from the preference here; onOptionsItemSelected decides
		// the toggle direction by comparing that title, so the two must stay in step.
		boolean silent_mode = pref.getBoolean("silent_mode", false);
		MenuItem silent = menu.findItem(R.id.menu_silent_mode);
		if (silent_mode) {
			silent.setIcon(android.R.drawable.ic_lock_silent_mode_off);
			silent.setTitle(getText(R.string.silent_mode_on));
		} else {
			silent.setIcon(android.R.drawable.ic_lock_silent_mode);
			silent.setTitle(getText(R.string.silent_mode_off));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_game:
			gameView.StartPlay(false);
			break;
		case R.id.menu_shuaxin:
			gameView.change();
			break;
		// Each theme case stores the item id (what LoadTheme reads on the next start), reloads the
		// images and calls change() to redraw the board.
		case R.id.menu_theme_mcake:
			gameView.Theme = R.drawable.mcake_1;
			SaveTheme(item.getItemId());
			item.setChecked(true);
			gameView.LoadTheme();
			gameView.change();
			break;
		case R.id.menu_theme_fruit:
			gameView.Theme = R.drawable.fruit_1;
			SaveTheme(item.getItemId());
			item.setChecked(true);
			gameView.LoadTheme();
			gameView.change();
			break;
		case R.id.menu_theme_dongwu:
			gameView.Theme = R.drawable.dongwu1;
			SaveTheme(item.getItemId());
			item.setChecked(true);
			gameView.LoadTheme();
			gameView.change();
			break;
		case R.id.menu_theme_cartoon:
			gameView.Theme = R.drawable.cartoon1;
			SaveTheme(item.getItemId());
			item.setChecked(true);
			gameView.LoadTheme();
			gameView.change();
			break;
		case R.id.menu_theme_food:
			gameView.Theme = R.drawable.food1;
			SaveTheme(item.getItemId());
			item.setChecked(true);
			gameView.LoadTheme();
			gameView.change();
			break;
		case R.id.menu_theme_biaoqing:
			gameView.Theme = R.drawable.biaoqing1;
			SaveTheme(item.getItemId());
			item.setChecked(true);
			gameView.LoadTheme();
			gameView.change();
			break;
		case R.id.menu_theme_guo:
			gameView.Theme = R.drawable.guo1;
			SaveTheme(item.getItemId());
			item.setChecked(true);
			gameView.LoadTheme();
			gameView.change();
			break;
		case R.id.menu_theme_dongxi:
			gameView.Theme = R.drawable.dongxi1;
			SaveTheme(item.getItemId());
			item.setChecked(true);
			gameView.LoadTheme();
			gameView.change();
			break;
		case R.id.menu_theme_shengdan:
			gameView.Theme = R.drawable.shengdan1;
			SaveTheme(item.getItemId());
			item.setChecked(true);
			gameView.LoadTheme();
			gameView.change();
			break;
		case R.id.menu_silent_mode:
			// A title equal to silent_mode_off means sound is on, so this branch turns silence on,
			// pauses the player and persists the choice.
			if (item.getTitle().equals(getText(R.string.silent_mode_off))) {
				gameView.silent_mode = true;
				gameView.player.pause();
				silent_mode = true;
				SaveSilentMode(true);
				item.setIcon(android.R.drawable.ic_lock_silent_mode_off);
				item.setTitle(getText(R.string.silent_mode_on));
				Toast.makeText(this, getText(R.string.silent_mode_isoff), 2000)
						.show();
			} else {
				gameView.silent_mode = false;
				gameView.player.start();
				silent_mode = false;
				SaveSilentMode(false);
				item.setIcon(android.R.drawable.ic_lock_silent_mode);
				item.setTitle(getText(R.string.silent_mode_off));
				Toast.makeText(this, getText(R.string.silent_mode_ison), 2000)
						.show();
			}
			break;
		case R.id.menu_feedback:
			MobclickAgent.openFeedbackActivity(this);
			break;
		case R.id.menu_about:
			// Kept as the shown version if the package lookup throws.
			String versionName = "1.0";
			try {
				PackageManager manager = this.getPackageManager();
				PackageInfo info = manager.getPackageInfo(this.getPackageName(),
						0);
				versionName = info.versionName;
			} catch (Exception e) {
			}
			AlertDialog.Builder dialog_about = new AlertDialog.Builder(this);
			dialog_about.setTitle(getText(R.string.game_about_title));
			dialog_about.setMessage((getText(R.string.app_name) + versionName + "\n" + getText(R.string.game_about_content)));
			dialog_about
					.setPositiveButton(getText(R.string.alert_dialog_ok), null)
					.create();
			dialog_about.show();
			break;
		case R.id.menu_exit:
			AlertDialog.Builder dialog_exit = new AlertDialog.Builder(this);
			dialog_exit.setTitle(getText(R.string.alert_dialog_title));
			dialog_exit.setMessage(getText(R.string.sure_quit));
			dialog_exit.setPositiveButton(getText(R.string.alert_dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							quit();
						}
					}).create();
			dialog_exit
					.setNegativeButton(getText(R.string.alert_dialog_cancel),
							null).create();
			dialog_exit.show();
			break;
		case R.id.menu_help:
			ShowHelp(this);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key only opens a confirmation dialog; the activity ends through quit() when OK
		// is pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dialog_exit = new AlertDialog.Builder(this);
			dialog_exit.setTitle(getText(R.string.alert_dialog_title));
			dialog_exit.setMessage(getText(R.string.sure_quit));
			dialog_exit.setPositiveButton(getText(R.string.alert_dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							quit();
						}
					}).create();
			dialog_exit
					.setNegativeButton(getText(R.string.alert_dialog_cancel),
							null).create();
			dialog_exit.show();
		}
		return false;
	}

	/**
	 * Rounds dp to the nearest pixel; at density 1.5, 45 dp gives 45 * 1.5 + 0.5 = 68.
	 */
	private int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	// Shows the web ad only once its host is reachable
	private void isWebViewDisplay() {
		AdThread adThread = new AdThread();
		adThread.start();
	}

	/**
	 * Must run on the UI thread, since it creates and adds a view; AdThread calls it through
	 * runOnUiThread.
	 */
	public void initAD() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, dip2px(this, 45));
		// Fixed 45 dp strip pinned to the bottom, over the game layout.
		params.gravity = Gravity.BOTTOM | Gravity.CENTER;
		WebView webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(ziipinAd);
		addContentView(webview, params);
	}
	
	public void initDuoMengAd(){
		DomobAdView mAdviewFlexibleAdView = new DomobAdView(this,
				  			"YOUR_PUBLISHER_ID",
				  			"YOUR_AD_SLOT_ID",
				  			"FLEXIBLE_BANNER");
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// The 38 dp top margin places the flexible banner below the top edge of the layout.
		params.topMargin = dip2px(this, 38);
		addContentView(mAdviewFlexibleAdView, params);
	}

	private class AdRunnable implements Runnable {
		public void run() {
			initAD();
		}
	}

	/**
	 * Does the network checks off the UI thread, because Android forbids HTTP requests on the main
	 * thread.
	 */
	class AdThread extends Thread {
		public void run() {
			// The HTTP check runs first because of short-circuit order; the connectivity check is
			// reached only when the URL already answered with 200.
			if (checkURL(ziipinAd) && checkNetWorkStatus(MainActivity.this)) {
				MainActivity.this.runOnUiThread(new AdRunnable());
			}
		}

		/**
		 * Returns true only for an HTTP 200 response; any exception, including a failed
		 * connection, gives false, and in that case disconnect() is not reached.
		 */
		private boolean checkURL(String url) {
			boolean value = false;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url)
						.openConnection();
				if (conn.getResponseCode() != 200) {
					value = false;
				} else {
					value = true;
				}
				conn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return value;
		}

		private boolean checkNetWorkStatus(Context context) {
			boolean result;
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = cm.getActiveNetworkInfo();
			// A null NetworkInfo means there is no active network, so it counts as offline.
			if (netinfo != null && netinfo.isConnected()) {
				result = true;
			} else {
				result = false;
			}
			return result;
		}
	}

}
