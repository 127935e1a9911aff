/*
 * Runs a tile-matching board: two tapped tiles of one kind that link joins by empty cells with at
 * most two turns are removed by clear for 10 points. A Handler tick counts leftTime down each
 * second, and mode gates touches: play needs 0, clear sets 1 on an empty board, time-out sets 2
 * and PausePlay sets 3. StartPlay calls the timer and tools listeners directly, so the listeners
 * must be set first, and player must come from initSound unless silent_mode is on.
 */
package com.lanretor.lianliankan.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanretor.lianliankan.R;

public class GameView extends View {

	// the board's cells; the ring just outside them is always empty
	static final int COLS = 6, ROWS = 8, KINDS = 10, TOTAL_TIME = 100;

	public static MediaPlayer player;
	public int Score, Pass, Theme, Help, Refresh;
	public boolean silent_mode, is_dialog;

	/**
	 * Indexed [x][y]; play cells are 1..COLS by 1..ROWS, and the zero border lets paths run round
	 * the board.
	 */
	int[][] map = new int[COLS + 2][ROWS + 2];
	private Bitmap[] tiles = new Bitmap[KINDS];
	Point selected;
	private int leftTime, mode;
	private Paint mark = new Paint();
	private Handler handler = new Handler();
	private OnTimerListener timerListener;
	private OnStateListener stateListener;
	private OnToolsChangeListener toolsListener;

	/**
	 * Reposts itself each second while time remains; the run that reaches 0 sets mode 2 and posts
	 * no more.
	 */
	private Runnable tick = new Runnable() {
		public void run() {
			leftTime--;
			timerListener.onTimer(leftTime);
			if (leftTime > 0) {
				handler.postDelayed(this, 1000);
			} else {
				setMode(2);
			}
		}
	};

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mark.setStyle(Paint.Style.STROKE);
		mark.setStrokeWidth(4);
		mark.setColor(Color.RED);
	}

	public static void initSound(Context context) {
		player = MediaPlayer.create(context, R.raw.music);
		player.setLooping(true);
	}

	public void setOnTimerListener(OnTimerListener listener) {
		timerListener = listener;
	}

	public void setOnStateListener(OnStateListener listener) {
		stateListener = listener;
	}

	public void setOnToolsChangedListener(OnToolsChangeListener listener) {
		toolsListener = listener;
	}

	// aapt numbers a theme's tiles as one block after its first one
	public void LoadTheme() {
		for (int i = 0; i < KINDS; i++) {
			tiles[i] = BitmapFactory.decodeResource(getResources(), Theme + i);
		}
		invalidate();
	}

	public void StartPlay(boolean next) {
		if (next) {
			Pass++;
		} else {
			Pass = 1;
			Score = 0;
			Help = 3;
			Refresh = 3;
		}
		// Cells share kinds in pairs: cells 0 and 1 get 1, cells 18 and 19 get 10, and cell 20
		// starts again at 1. Every kind therefore fills an even number of cells before change
		// shuffles them.
		for (int i = 0; i < COLS * ROWS; i++) {
			Point p = cell(i);
			map[p.x][p.y] = i / 2 % KINDS + 1;
		}
		change();
		leftTime = TOTAL_TIME;
		timerListener.onTimer(leftTime);
		mode = 0;
		// Drops any queued tick so that only one countdown runs.
		stopTimer();
		handler.postDelayed(tick, 1000);
		if (!silent_mode) {
			player.start();
		}
		toolsListener.onRefreshChanged(Refresh);
		toolsListener.onTipChanged(Help);
	}

	public void PausePlay() {
		setMode(3);
	}

	public void RestartPlay() {
		// Only a paused game resumes; exceptions from prepare are ignored.
		if (mode != 3) {
			return;
		}
		mode = 0;
		handler.postDelayed(tick, 1000);
		try {
			player.prepare();
		} catch (Exception e) {
		}
		if (!silent_mode) {
			player.start();
		}
	}

	public void setMode(int mode) {
		this.mode = mode;
		stateListener.OnStateChanged(mode);
	}

	public void stopTimer() {
		handler.removeCallbacks(tick);
	}

	public int getTotalTime() {
		return TOTAL_TIME;
	}

	public int getRefreshNum() {
		return Refresh;
	}

	public int getTipNum() {
		return Help;
	}

	public void refreshChange() {
		if (Refresh > 0) {
			Refresh--;
			change();
			toolsListener.onRefreshChanged(Refresh);
		}
	}

	public void autoClear() {
		if (Help <= 0) {
			return;
		}
		// Takes the first pair in cell order that link accepts, for one Help. The nonzero check
		// keeps two empty cells from pairing. If no pair links, Help is kept.
		for (int i = 0; i < COLS * ROWS; i++) {
			for (int j = i + 1; j < COLS * ROWS; j++) {
				Point a = cell(i), b = cell(j);
				if (map[a.x][a.y] != 0 && link(a, b)) {
					Help--;
					clear(a, b);
					toolsListener.onTipChanged(Help);
					return;
				}
			}
		}
	}

	// shuffles the remaining tiles among the cells that hold tiles
	public void change() {
		List<Integer> left = new ArrayList<Integer>();
		for (int[] column : map) {
			for (int kind : column) {
				if (kind != 0) {
					left.add(kind);
				}
			}
		}
		Collections.shuffle(left);
		Iterator<Integer> next = left.iterator();
		// Writing back in the same order keeps each kind's count and every empty cell empty; the
		// selection is dropped because its kind may change.
		for (int[] column : map) {
			for (int y = 0; y < column.length; y++) {
				if (column[y] != 0) {
					column[y] = next.next();
				}
			}
		}
		selected = null;
		invalidate();
	}

	private static Point cell(int i) {
		return new Point(i % COLS + 1, i / COLS + 1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With a 600 by 800 view, cells are 100 by 100 and cell (2,3) fills 100,200 to 200,300.
		int w = getWidth() / COLS, h = getHeight() / ROWS;
		for (int i = 0; i < COLS * ROWS; i++) {
			Point p = cell(i);
			if (map[p.x][p.y] != 0) {
				Rect r = new Rect((p.x - 1) * w, (p.y - 1) * h, p.x * w, p.y * h);
				canvas.drawBitmap(tiles[map[p.x][p.y] - 1], null, r, null);
				if (p.equals(selected)) {
					canvas.drawRect(r, mark);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN || mode != 0) {
			return true;
		}
		// Leftover pixels map past the grid: width 605 gives w 100, so a touch at x 602 becomes
		// column 7, which the next check drops.
		Point p = new Point((int) event.getX() / (getWidth() / COLS) + 1,
				(int) event.getY() / (getHeight() / ROWS) + 1);
		if (p.x > COLS || p.y > ROWS || map[p.x][p.y] == 0) {
			return true;
		}
		// A tap that doesn't link, such as the same tile or another kind, becomes the selection.
		if (selected != null && link(selected, p)) {
			clear(selected, p);
		} else {
			selected = p;
			invalidate();
		}
		return true;
	}

	private void clear(Point a, Point b) {
		map[a.x][a.y] = 0;
		map[b.x][b.y] = 0;
		Score += 10;
		selected = null;
		invalidate();
		// Returns at the first tile left, so only an empty board stops the timer and sets mode 1.
		for (int[] column : map) {
			for (int kind : column) {
				if (kind != 0) {
					return;
				}
			}
		}
		stopTimer();
		setMode(1);
	}

	// two tiles of one kind joined by at most three straight segments
	// that cross only empty cells
	private boolean link(Point a, Point b) {
		if (a.equals(b) || map[a.x][a.y] != map[b.x][b.y]) {
			return false;
		}
		// Each column, border included, is tried as the vertical leg of a
		// horizontal-vertical-horizontal route, then each row as the middle of a
		// vertical-horizontal-vertical one. A corner lying on a or b yields straight and one-turn
		// routes: adjacent (2,3) and (3,3) join through row 3.
		for (int x = 0; x < COLS + 2; x++) {
			if (link(a, new Point(x, a.y), new Point(x, b.y), b)) {
				return true;
			}
		}
		for (int y = 0; y < ROWS + 2; y++) {
			if (link(a, new Point(a.x, y), new Point(b.x, y), b)) {
				return true;
			}
		}
		return false;
	}

	private boolean link(Point a, Point p, Point q, Point b) {
		return (p.equals(a) || map[p.x][p.y] == 0)
				&& (q.equals(b) || map[q.x][q.y] == 0) && line(a, p)
				&& line(p, q) && line(q, b);
	}

	// the cells strictly between two points of one row or column are empty
	private boolean line(Point a, Point b) {
		// Points must share a row or column; equal points give true because the walk starts at the
		// end.
		int dx = Integer.signum(b.x - a.x), dy = Integer.signum(b.y - a.y);
		for (int x = a.x + dx, y = a.y + dy; x != b.x || y != b.y; x += dx, y += dy) {
			if (map[x][y] != 0) {
				return false;
			}
		}
		return true;
	}
}
