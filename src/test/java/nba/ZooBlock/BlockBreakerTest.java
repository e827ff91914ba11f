/*
 * Drives the game activity through the Launcher under Robolectric, so every test starts on the 6 x
 * 8 board the Launcher asks for. Nothing runs on its own: the game's timer, its 300 ms run check
 * and its dialog handlers move only when idle() advances the main looper's clock, and taps are
 * performClick calls on the block buttons. Tests lay boards by writing ArrBlock directly, read
 * state through the activity's fields, views and shadows, and check leaderboard posts and ad calls
 * in the lines those classes write to the log. Each test, and each retry in play(), begins with a
 * fresh launch().
 */
package nba.ZooBlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlockBreakerTest {
	private SensorManager sensors;
	/**
	 * Kept so that tests can walk the game through pause, resume, stop and destroy after setup.
	 */
	private ActivityController<BlockBreaker> controller;
	private BlockBreaker game;

	@Before
	public void launch() {
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The game listens to the accelerometer and shake() sends events through it, so an
		// emulated device without one gets one added.
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		// Without this reset, dialog() could return a dialog left from an earlier run, and the
		// check for no level dialog would fail.
		ShadowDialog.reset();
		Launcher launcher = Robolectric.setupActivity(Launcher.class);
		assertTrue(launcher.isFinishing());
		// The game gets the very intent the Launcher started, with its row and column extras;
		// setup() runs it through create, start and resume.
		controller = Robolectric.buildActivity(BlockBreaker.class, shadowOf(launcher).getNextStartedActivity()).setup();
		game = controller.get();
	}

	private static void idle(long ms) {
		// Runs every message posted to the main looper that falls due within ms of emulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void tap(int index) {
		// Cells are numbered row by row, six to a row, so 0 to 5 is the top row and 42 to 47 the
		// bottom row.
		game.ArrBlockButton[index].performClick();
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// The game's toasts carry a custom view whose first child holds the text.
		return ((TextView) ((ViewGroup) t.getView()).getChildAt(0)).getText().toString();
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Runs what the button's handler posted before the test looks at the result.
		idle(0);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	private static Animation lastAnimation(View v) {
		List<Animation> all = shadowOf(v).getAnimations();
		return all.get(all.size() - 1);
	}

	private static int background(View v) {
		// Gives the resource id the background was built from, for comparison with ArrColor
		// entries and R.drawable ids.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}

	/** Lays a board with no run (colours 1 to 5), then colour c at index i for each (i, c) pair. */
	private void lay(int... pairs) {
		for (int i = 0; i < game.ArrBlock.length; i++) {
			// Row r, column c gets 1 + (r + 2c) % 5: stepping right adds 2 and stepping down adds
			// 1 (mod 5), so no two neighbours match. Cell 0 gets 1, cell 1 gets 3 and cell 6 gets
			// 2, as swapWithoutRunSlidesBack expects.
			game.ArrBlock[i] = 1 + (i / 6 + 2 * (i % 6)) % 5;
		}
		for (int p = 0; p < pairs.length; p += 2) {
			// Colours 6 and 7 are never laid by the loop above, so they line up only with one
			// another.
			game.ArrBlock[pairs[p]] = pairs[p + 1];
		}
	}

	/**
	 * Lays the board, swaps blocks a and b and runs the 300 ms check, from the given score; returns
	 * the board as swapped. The blocks that refill the board are random and now and then line up,
	 * clearing more; such a try is played again on a new game, until the score is the expected one.
	 */
	private int[] play(int from, int expected, int a, int b, int... pairs) {
		int[] before = null;
		// The first pass always runs, since before is still null; after that, a pass runs again
		// only while the score is off, and at most eight passes are made before the assertion
		// below decides.
		for (int tries = 0; tries < 8 && (before == null || game.nScore != expected); tries++) {
			if (before != null) {
				launch();
			}
			lay(pairs);
			// The copy with a and b exchanged is the board as the check sees it, so callers can
			// compare the board after the drop against it.
			before = game.ArrBlock.clone();
			before[a] = game.ArrBlock[b];
			before[b] = game.ArrBlock[a];
			// Set before the taps, so the score gained is expected minus from; a run of three
			// scores 60.
			game.nScore = from;
			tap(a);
			tap(b);
			idle(300);
		}
		assertEquals(expected, game.nScore);
		return before;
	}

	// Swapping 38 and 44 lines up colour 6 in cells 42 to 44 (the bottom row).
	private static final int[] ROW_RUN = {42, 6, 43, 6, 38, 6};

	@Test
	public void launcherStartsSixByEightBoard() {
		TableLayout rows = game.findViewById(R.id.row1);
		assertEquals(8, rows.getChildCount());
		assertEquals(6, ((ViewGroup) rows.getChildAt(7)).getChildCount());
		// The frame_6_8 background is given only to a board six cells wide, as the next test shows
		// for five.
		assertEquals(R.drawable.frame_6_8, background(game.findViewById(R.id.blocktable)));
		for (int i = 0; i < 48; i++) {
			assertTrue(game.ArrBlock[i] >= 1 && game.ArrBlock[i] <= 5);
			assertEquals(game.ArrColor[game.ArrBlock[i]], background(game.ArrBlockButton[i]));
		}
		assertEquals(0, game.checkPuzzle());
		assertEquals("0", text(R.id.score));
		assertEquals(" Lv. 1", text(R.id.level));
		assertEquals(" ♥♥♥ ", text(R.id.heart));
		assertEquals(0, game.m_ProgressTimer.getProgress());
		assertEquals("Start!", toast());
	}

	@Test
	public void otherWidthKeepsLayoutBackgroundAndNoExtrasGiveEmptyBoard() {
		Intent five = new Intent(game, BlockBreaker.class).putExtra("row_num", 5).putExtra("column_num", 5);
		BlockBreaker small = Robolectric.buildActivity(BlockBreaker.class, five).setup().get();
		assertNull(small.findViewById(R.id.blocktable).getBackground());
		assertEquals(25, small.ArrBlockButton.length);
		BlockBreaker empty = Robolectric.buildActivity(BlockBreaker.class, new Intent(game, BlockBreaker.class)).setup().get();
		assertEquals(0, ((ViewGroup) empty.findViewById(R.id.row1)).getChildCount());
	}

	@Test
	public void swapThatMakesRunClearsScoresAndWindsTimerBack() {
		idle(10000);
		// The timer bar gains one step a second: 10 s gives 10.
		assertEquals(10, game.m_ProgressTimer.getProgress());
		lay(ROW_RUN);
		tap(38);
		assertSame(game.anim_blink, lastAnimation(game.ArrBlockButton[44]));
		tap(44);
		idle(300);
		assertTrue(game.nScore >= 60);
		assertEquals(String.format("%,d", game.nScore), text(R.id.score));
		// From 10, the run wins the bar back by at least 3.
		assertTrue(game.m_ProgressTimer.getProgress() <= 7);
		for (int i = 0; i < 48; i++) {
			assertTrue(game.ArrBlock[i] > 0);
		}
	}

	@Test
	public void rowAndColumnRunsClearAndBlocksAboveDrop() {
		int[] b = play(0, 60, 38, 44, ROW_RUN);
		for (int i = 6; i < 48; i++) {
			// Clearing 42 to 44 drops every cell of columns 0 to 2 by one row, six indices.
			assertEquals(b[i % 6 < 3 ? i - 6 : i], game.ArrBlock[i]);
		}
		// Swapping 45 and 46 lines up colour 6 in cells 33, 39 and 45 (column 3).
		b = play(0, 60, 45, 46, 33, 6, 39, 6, 46, 6);
		for (int i = 18; i < 48; i++) {
			// Three cleared cells in column 3 drop the cells above them by three rows, 18 indices.
			assertEquals(b[i % 6 == 3 ? i - 18 : i], game.ArrBlock[i]);
		}
		// Swapping 12 and 13 lines up colour 6 in column 0 from its top cell down to 18.
		b = play(0, 120, 12, 13, 0, 6, 6, 6, 18, 6, 13, 6);
		for (int i = 24; i < 48; i++) {
			// The cleared cells are rows 0 to 3 of column 0, so nothing lies above them and rows 4
			// down keep their blocks.
			assertEquals(b[i], game.ArrBlock[i]);
		}
	}

	@Test
	public void cascadeAddsToOneScoreAndSixCellsLeaveBombOff() {
		// After the bottom run clears, colour 7 drops into cells 37 and 38 beside 39.
		play(0, 240, 38, 44, 42, 6, 43, 6, 38, 6, 31, 7, 32, 7, 39, 7);
		// Two runs of three in one move clear six cells, which is not enough to arm the bomb.
		assertEquals(BlockBreaker.Bomb_Off, game.BombStatus);
	}

	@Test
	public void moreThanSixCellsArmBombAndShowCombo() {
		// A run of four in the bottom row, then colour 7 drops into 38 and 39 beside 40.
		play(0, 280, 38, 44, 42, 6, 43, 6, 45, 6, 38, 6, 32, 7, 33, 7, 40, 7);
		assertEquals(BlockBreaker.Bomb_On, game.BombStatus);
		assertEquals(R.drawable.bomb_on, background(game.btnBomb));
		assertEquals("7 combo", toast());
	}

	@Test
	public void swapWithoutRunSlidesBack() {
		lay();
		tap(0);
		tap(1);
		idle(300);
		assertEquals(1, game.ArrBlock[0]);
		assertEquals(3, game.ArrBlock[1]);
		// The block swapped away came back, and its button shows colour 1 again.
		assertEquals(R.drawable.cartoon_animal_00, background(game.ArrBlockButton[0]));
		assertSame(game.anim_left, lastAnimation(game.ArrBlockButton[0]));
		assertSame(game.anim_right, lastAnimation(game.ArrBlockButton[1]));
		tap(6);
		tap(0);
		idle(300);
		assertEquals(2, game.ArrBlock[6]);
		assertSame(game.anim_up, lastAnimation(game.ArrBlockButton[0]));
		assertSame(game.anim_down, lastAnimation(game.ArrBlockButton[6]));
		assertEquals(0, game.nScore);
	}

	@Test
	public void sameBlockOrNonNeighbourCancelsAndTapsWaitForCheck() {
		lay(ROW_RUN);
		int[] board = game.ArrBlock.clone();
		tap(38);
		tap(38);
		// 5 ends the top row and 6 starts the next, so these neighbouring indices are not
		// neighbouring cells and nothing swaps.
		tap(5);
		tap(6);
		assertArrayEquals(board, game.ArrBlock);
		assertEquals(BlockBreaker.TIMER_NONE, game.nTimerStatus);
		tap(0);
		tap(1);
		// While the check of the 0 and 1 swap is pending, these taps are ignored: 38 and 44 do not
		// swap and the selection stays empty.
		tap(38);
		tap(44);
		assertEquals(BlockBreaker.NO_PRESS_BLOCK, game.nPressBlockStatus);
		idle(300);
		assertEquals(6, game.ArrBlock[38]);
		assertEquals(0, game.nScore);
	}

	@Test
	public void bombButtonReshufflesOnlyWhenArmed() {
		lay(38, 7);
		game.btnBomb.performClick();
		assertEquals(7, game.ArrBlock[38]);
		game.BombStatus = BlockBreaker.Bomb_On;
		game.btnBomb.performClick();
		// Only the armed bomb reshuffles, and colour 7 does not survive it.
		assertTrue(game.ArrBlock[38] <= 6);
		assertEquals("Shuffle!", toast());
		assertEquals(BlockBreaker.Bomb_Off, game.BombStatus);
		assertEquals(R.drawable.bomb_off, background(game.btnBomb));
	}

	/** The game reads the wall clock: two readings 120 ms apart, the second far off the first. */
	private void shake() throws InterruptedException {
		Sensor s = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {0, 0, 0}).build());
		Thread.sleep(120);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {1000, 1000, 1000}).build());
	}

	@Test
	public void shakeFiresArmedBombOrCostsHeart() throws InterruptedException {
		lay(38, 7);
		game.BombStatus = BlockBreaker.Bomb_On;
		// An armed bomb takes the shake, so the board is reshuffled and no heart is lost.
		shake();
		assertEquals(BlockBreaker.Bomb_Off, game.BombStatus);
		assertEquals(" ♥♥♥ ", text(R.id.heart));
		assertTrue(game.ArrBlock[38] <= 6);
		launch();
		lay(38, 7);
		shake();
		// Unarmed, a shake still reshuffles but empties the first heart and vibrates for a second.
		assertEquals(" ♡♥♥ ", text(R.id.heart));
		assertTrue(game.ArrBlock[38] <= 6);
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		launch();
		game.Heart = 1;
		shake();
		// With one heart left, the shake ends the game.
		assertEquals("Game Over", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void timeOverCostsHeartsThenGameOverOffersNewGame() {
		idle(100000);
		// At 100 s the bar is full and no heart is gone yet: time runs out one step later, 101 s
		// after the timer starts.
		assertEquals(100, game.m_ProgressTimer.getProgress());
		assertEquals(" ♥♥♥ ", text(R.id.heart));
		// A swap 200 ms before the time runs out: its check is dropped, and taps go on working.
		idle(800);
		tap(0);
		tap(1);
		idle(200);
		// At 101 s the time ran out: a heart went, the bar and board reset, and the swap's pending
		// check was dropped.
		assertEquals(" ♡♥♥ ", text(R.id.heart));
		assertEquals(0, game.m_ProgressTimer.getProgress());
		assertEquals("Shuffle!", toast());
		tap(0);
		assertEquals(BlockBreaker.PRESS_BLOCK, game.nPressBlockStatus);
		tap(0);
		game.nScore = 1234;
		// Moves the clock from 101 s to 302.8 s; the second timeout falls at 202 s, and the swap's
		// 200 ms wait ends at 303 s, the third.
		idle(201800);
		tap(0);
		tap(1);
		idle(200);
		AlertDialog over = dialog();
		assertTrue(over.isShowing());
		assertEquals("Final Score : 1234", message(over));
		assertTrue(logged("OpenFeint", "submit score 1234 to leaderboard 1000001"));
		// The score is posted to one leaderboard and the level, still 1, to the other.
		assertTrue(logged("OpenFeint", "submit score 1 to leaderboard 1000002"));
		click(over, DialogInterface.BUTTON_POSITIVE);
		assertEquals(" ♥♥♥ ", text(R.id.heart));
		assertEquals("0", text(R.id.score));
		tap(0);
		assertEquals(BlockBreaker.PRESS_BLOCK, game.nPressBlockStatus);
		idle(1000);
		// A new game starts its timer again from zero.
		assertEquals(1, game.m_ProgressTimer.getProgress());
	}

	@Test
	public void levelDialogAtLevelTimesTenThousandKeepsScore() {
		play(9939, 9999, 38, 44, ROW_RUN);
		assertNull(ShadowDialog.getLatestDialog());
		// 9,999 stayed below the threshold; 10,000 reaches level 1 times 10,000 and opens the
		// dialog.
		play(9940, 10000, 38, 44, ROW_RUN);
		AlertDialog level = dialog();
		assertEquals("Current Score : 10000", message(level));
		idle(5000);
		int paused = game.m_ProgressTimer.getProgress();
		idle(5000);
		// The timer is stopped while the level dialog is open.
		assertEquals(paused, game.m_ProgressTimer.getProgress());
		click(level, DialogInterface.BUTTON_POSITIVE);
		assertEquals(" Lv. 2", text(R.id.level));
		assertEquals("10,000", text(R.id.score));
		assertEquals(0, game.m_ProgressTimer.getProgress());
		for (int i = 0; i < 48; i++) {
			// The next level's board may use colours up to 7.
			assertTrue(game.ArrBlock[i] >= 1 && game.ArrBlock[i] <= 7);
		}
		idle(1000);
		assertEquals(1, game.m_ProgressTimer.getProgress());
	}

	@Test
	public void pauseShowsHelpAndCloseResumes() {
		game.findViewById(R.id.pause).performClick();
		AlertDialog help = dialog();
		assertEquals("Help", shadowOf(help).getTitle().toString());
		click(help, DialogInterface.BUTTON_POSITIVE);
		idle(1000);
		assertEquals(1, game.m_ProgressTimer.getProgress());
		game.findViewById(R.id.pause).performClick();
		idle(5000);
		// The timer is stopped while Help is open and starts again once it closes.
		assertEquals(1, game.m_ProgressTimer.getProgress());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		idle(1000);
		assertEquals(2, game.m_ProgressTimer.getProgress());
	}

	private AlertDialog pressBack() {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = dialog();
		// The key goes up in the window that now has the focus: the prompt's.
		quit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("Do you want to quit the game?", message(quit));
		return quit;
	}

	@Test
	public void backKeyAsksBeforeQuittingAndPostsScoreAndLevel() {
		// A quick press goes up in the game's window before the prompt takes the focus.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A press and release both in the game window bring up the prompt too, and do not close
		// the game.
		assertFalse(game.isFinishing());
		assertTrue(dialog().isShowing());
		dialog().dismiss();
		// No keeps the game running.
		click(pressBack(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(game.isFinishing());
		game.nScore = 4321;
		click(pressBack(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
		assertTrue(logged("OpenFeint", "submit score 4321 to leaderboard 1000001"));
		assertTrue(logged("OpenFeint", "submit score 1 to leaderboard 1000002"));
	}

	@Test
	public void otherLocaleLoadsAdMobAndDestroysAdam() {
		assertTrue(logged("AdMob", "loadAd"));
		assertFalse(logged("Game", "AD@m Error"));
		// In this locale the ad@m view is never asked to load, so no failure is logged and it
		// stays visible.
		assertEquals(View.VISIBLE, game.findViewById(R.id.daum_adview).getVisibility());
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanLocaleShowsAdamAndFallsBackToAdMobWhenItFails() {
		assertTrue(logged("AdMob", "stopLoading"));
		assertTrue(logged("Game", "AD@m Error"));
		// The ad@m view reports a failed load when it is attached, and the game hides it and turns
		// to AdMob.
		assertEquals(View.INVISIBLE, game.findViewById(R.id.daum_adview).getVisibility());
		assertTrue(logged("AdMob", "loadAd"));
	}

	@Test
	public void lifeCyclePausesTimerMovesSensorAndReleasesViews() {
		assertTrue(shadowOf(sensors).hasListener(game));
		controller.pause();
		idle(5000);
		// The timer does not run while the activity is paused.
		assertEquals(0, game.m_ProgressTimer.getProgress());
		controller.resume();
		idle(1000);
		assertEquals(1, game.m_ProgressTimer.getProgress());
		controller.pause().stop();
		// Stopping the activity unregisters the game from the accelerometer.
		assertFalse(shadowOf(sensors).hasListener(game));
		ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
		controller.destroy();
		// Destroying the activity strips the window's view tree and its background.
		assertEquals(0, decor.getChildCount());
		assertNull(decor.getBackground());
	}

	@Test
	public void gameOverQuitClosesGameAndReleasesViews() {
		game.Heart = 1;
		// 101 s run the time out and take the last heart, which opens the game over dialog.
		idle(101000);
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
		ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
		controller.pause().stop().destroy();
		assertEquals(0, decor.getChildCount());
	}

	@Test
	public void infoAndBuyDialogsShowTheirTexts() {
		game.showDialog(BlockBreaker.InfoDialog);
		assertTrue(message(dialog()).startsWith("Block Breaker 1.0"));
		game.showDialog(BlockBreaker.BuyDialog);
		AlertDialog buy = dialog();
		assertEquals("Get the full version for more levels.", message(buy));
		click(buy, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The buy button opens the store page for this app and closes the game.
		assertEquals("market://details?id=nba.ZooBlock", store.getDataString());
		assertTrue(game.isFinishing());
	}
}
