/*
 * Runs a timed match-three puzzle on a grid of buttons. One tap selects a cell and a tap on an
 * edge neighbour swaps the two; 300 ms later the handler keeps clearing runs of three or more
 * equal values, drops the cells above into each gap and refills from the top, or swaps back if
 * nothing matched. Board state lives in ArrBlock as one value per cell at index
 * TOTAL_WIDTH*row+column, and ArrColor maps each value to the drawable painted on that cell's
 * button. A one-second tick chain on mHandler fills the progress bar; running out of time, or
 * shaking the phone without an armed bomb, costs a heart and reshuffles, and losing the last heart
 * submits score and level to leaderboards and shows the game-over dialog. Passing Level*10000
 * points pauses the clock and offers the next level, large clears arm a bomb that reshuffles the
 * board, and the banner ad network is chosen by locale, with a fallback when the first one fails.
 */
package nba.ZooBlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

import java.util.Random;

import net.daum.adam.publisher.AdView;
import net.daum.adam.publisher.AdView.OnAdClickedListener;
import net.daum.adam.publisher.AdView.OnAdClosedListener;
import net.daum.adam.publisher.AdView.OnAdFailedListener;
import net.daum.adam.publisher.AdView.OnAdLoadedListener;
import net.daum.adam.publisher.AdView.OnAdWillLoadListener;
import net.daum.adam.publisher.impl.AdError;

/**
 * Registers itself as the accelerometer listener between onStart and onStop, so shakes are handled
 * only while the activity is visible.
 */
public class BlockBreaker extends Activity implements SensorEventListener {
	
	private static String TAG = "Game";
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; the activity
	 * dialog framework caches each created dialog by id, so onPrepareDialog rewrites the score
	 * text on later showings.
	 */
	static final int HelpDialog = 2;
	static final int InfoDialog = 0;
	static final int ExitDialog = 1;
	static final int ExitDialog2 = 5;
	static final int NewDialog = 3;
	static final int BuyDialog = 4;
	
	/**
	 * Message codes on mHandler: TimerMsg is the one-second tick, CheckMsg resolves matches after
	 * a swap, and ToastCancelMsg hides the current custom toast.
	 */
	static final int TimerMsg = 0;
 	static final int CheckMsg = 1;
	static final int ToastCancelMsg = 2;
	
	/**
	 * Indices into SensorEvent.values for the three accelerometer axes.
	 */
	private static final int DATA_X = 0;
    private static final int DATA_Y = 1;
    private static final int DATA_Z = 2;
    
    /**
     * Compared with the scaled change computed in onSensorChanged; see the worked example there.
     */
    private static final int SHAKE_THRESHOLD = 3000;
    private SensorManager sensorManager;
    private Sensor accelerormeterSensor;
    /**
     * Time of the last shake that was acted on; further shakes within 3000 ms of it are ignored.
     */
    private long lastBombTime;
    /**
     * Time of the last processed sample; samples less than 100 ms after it are skipped and leave
     * lastX, lastY and lastZ unchanged.
     */
    private long lastTime;
    private float lastX, lastY, lastZ;
    
	/**
	 * TIMER_SEC is the tick increment; TIMER_NORMAL and TIMER_PAUSE are values of TimerStatus,
	 * which gates the tick chain, while TIMER_CHECK and TIMER_NONE are values of nTimerStatus,
	 * which blocks taps while a swap is being resolved.
	 */
	static final int TIMER_SEC = 1;
	static final int TIMER_NORMAL = 0;
	static final int TIMER_PAUSE = 1;
	static final int TIMER_FORWARD = 2;
	static final int Bomb_On = 0;
	static final int Bomb_Off = 1;
	static final int NO_PRESS_BLOCK = 0;
	static final int PRESS_BLOCK = 1;
	static final int TIMER_CHECK = 0;
	static final int TIMER_NONE = 1;
	int CurrentButtonIndex;
	/**
	 * Grid width (columns) and height (rows), fixed in onCreate from the launching intent.
	 */
	int TOTAL_WIDTH;
	int TOTAL_HEIGHT;
	/**
	 * ArrColor has this many entries: 0 for the blank drawable and 1..24 for block images.
	 */
	static final int TOTAL_COLOR = 25;
	static final int TOTAL_HEART = 3;
	/**
	 * Ticks allowed per round; a tick that takes TimerCount past this costs a heart.
	 */
	static final int TOTAL_TIMER_SEC = 100;
	int BombStatus;
	int TimerStatus;
	int TimerCount;
	int Heart;
	int Level;
	int BonusFlag;
	static final int INCREASE_SCORE = 20;
	static final int BLOCK_SCORE = 2;
	/**
	 * A single resolution that clears more than this many cells arms the bomb and shows a combo
	 * toast.
	 */
	static final int MAX_BOMB_CHECK = 6;
	/**
	 * Added to Level to get the number of values a board draws from; see getRndColor.
	 */
	static final int FIRST_LEVEL_MON = 5;
	/**
	 * Per-level score step: reaching Level*10000 points triggers the next-level dialog.
	 */
	static final int LEVEL_UP_SCORE = 10000;
	int nScore;
	/**
	 * Last custom toast shown, kept so that ToastCancelMsg can cancel it.
	 */
	Toast t;
	/**
	 * Stays 0 until the first initBlock, which uses it to pick the start message instead of the
	 * shuffle message.
	 */
	int firstCall = 0;
	int MAX_BONUS_BLOCK = 4;
	Activity mParent;
	Animation anim_blink, anim_down, anim_up, anim_left, anim_right;
	Button[] ArrBlockButton;
	/**
	 * Cell values: 1..24 for a block, 0 for a blank cell, -1 for a cell that has been cleared and
	 * is waiting to be refilled.
	 */
	int[] ArrBlock;
	/**
	 * Zeroed on every accepted tap and logged by printBlock.
	 */
	int[] ArrBlockTemp;
	int[] ArrColor;   //< drawable id for each block color
	ProgressBar m_ProgressTimer;
	TextView scoretxt;
	TextView leveltxt;
	TextView hearttxt;
	Button btnBomb;
	
	// Create ad@m banner
	private AdView ADam_adView = null;
	private com.google.ads.AdView AdMob_adView = null;
	/**
	 * Whether a first tap is waiting for a second one; nPressBlockIndex holds that first cell, or
	 * -1.
	 */
	int nPressBlockStatus = NO_PRESS_BLOCK;
	int nPressBlockIndex = -1;
	/**
	 * Second cell of the last swap, which the CheckMsg handler uses to swap back when nothing
	 * matched.
	 */
	int CurrentIndex = -1;
	/**
	 * Set to TIMER_CHECK by a swap until its CheckMsg has been handled; pressBlock ignores taps
	 * during that time.
	 */
	int nTimerStatus = TIMER_NONE;
	

    /**
     * Sizes every grid array from the intent extras, builds one button per cell, wires up the
     * pause and bomb buttons, then starts the game. initGame must run after the progress bar and
     * text views are looked up, because it writes to them, and after the buttons exist, because it
     * paints them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "Puzzle onCreate 100");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent it = getIntent();
        
        // Both extras default to 0, which gives empty arrays and no buttons.
        TOTAL_WIDTH = it.getIntExtra("row_num", 0);
        TOTAL_HEIGHT = it.getIntExtra("column_num", 0);
        Log.d(TAG, "TOTAL_WIDTH : "+TOTAL_WIDTH);
        
        ArrBlockButton = new Button[TOTAL_WIDTH*TOTAL_HEIGHT];
        ArrBlock = new int[TOTAL_WIDTH*TOTAL_HEIGHT];
        ArrBlockTemp = new int[TOTAL_WIDTH*TOTAL_HEIGHT];
        
        ArrColor = new int[TOTAL_COLOR];
        
        setContentView(R.layout.blockbreaker);
        
        mParent = this;
        
        // set background
		Log.d(TAG, "Puzzle onCreate 200");
        RelativeLayout r1 = (RelativeLayout) findViewById(R.id.blocktable);
        // Only a width of 6 gets a different frame image; other widths keep the layout's
        // background.
        if (TOTAL_WIDTH == 6) {
        	r1.setBackgroundDrawable(getResources().getDrawable(R.drawable.frame_6_8));
        }

		Log.d(TAG, "Puzzle onCreate 300");
		// start ads
		initAD();
		
		Log.d(TAG, "Puzzle onCreate 400");
        TableLayout tl = (TableLayout) this.findViewById(R.id.row1);
        
        // Create buttons
        Log.d(TAG, "Puzzle onCreate 410");
        // Rows are added top to bottom, so index TOTAL_WIDTH*i+j is row i from the top, column j,
        // and the view id 10000+index lets the click handler find the cell.
        for(int i=0; i<TOTAL_HEIGHT;i++) {
        	TableRow tr = new TableRow(this);
        	tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1));
        	Log.d(TAG, "Puzzle onCreate 420 "+i);
        	for(int j=0; j<TOTAL_WIDTH;j++) {
        		ArrBlockButton[TOTAL_WIDTH*i+j] = new Button(this);
        		ArrBlockButton[TOTAL_WIDTH*i+j].setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1));
        		ArrBlockButton[TOTAL_WIDTH*i+j].setId(10000 + TOTAL_WIDTH*i + j);
        		ArrBlockButton[TOTAL_WIDTH*i+j].setOnClickListener(new OnClickListener() {
        			public void onClick(View v) {
        				// Recovers the cell index by a linear search over view ids; if no id
        				// matches, CurrentButtonIndex keeps its previous value.
        				for (int i=0; i<ArrBlockButton.length;i++) {
        					if (ArrBlockButton[i].getId() == v.getId()) {
        						Log.d(TAG, "Click CurrentButtonIndex "+i+" "+ArrBlockButton.length);
        						CurrentButtonIndex = i;
        						break;
        					}
        				
        				}
        				pressBlock(CurrentButtonIndex);
        			}
        		});
        		tr.addView(ArrBlockButton[TOTAL_WIDTH*i+j]);
        	}
        	Log.d(TAG, "Puzzle onCreate 440 "+i);
        	tl.addView(tr,
    		new TableLayout.LayoutParams(
    		LayoutParams.FILL_PARENT,
    		LayoutParams.WRAP_CONTENT,1)
    		);
        }

        Log.d(TAG, "Puzzle onCreate 500");
        
        Log.d(TAG, "Puzzle onCreate 600");
        scoretxt = (TextView) this.findViewById(R.id.score);
        leveltxt = (TextView) this.findViewById(R.id.level);
        hearttxt = (TextView) this.findViewById(R.id.heart);
        Log.d(TAG, "Puzzle onCreate 650");
        m_ProgressTimer = (ProgressBar) this.findViewById(R.id.pbar);
		Button btnPause = (Button) this.findViewById(R.id.pause);
		btnPause.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The pause stops the tick chain at its next tick; closing the help dialog sets
				// TIMER_NORMAL and restarts the chain.
				TimerStatus = TIMER_PAUSE;
				showDialog(HelpDialog);
			}
		});
		btnBomb = (Button) this.findViewById(R.id.bomb);
		btnBomb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Fires only when the bomb is armed; it is disarmed and shown as off before the
				// board is reshuffled.
				if (BombStatus == Bomb_On) {
					BombStatus = Bomb_Off;
					btnBomb.setBackgroundDrawable(getResources().getDrawable(R.drawable.bomb_off));
					pressBomb();
				}
			}
		});
        Log.d(TAG, "Puzzle onCreate 900");
		// init game block & variable
		initGame();
        anim_blink = AnimationUtils.loadAnimation(this, R.anim.blink);
        anim_down = AnimationUtils.loadAnimation(this, R.anim.down);
        anim_up = AnimationUtils.loadAnimation(this, R.anim.up);
        anim_left = AnimationUtils.loadAnimation(this, R.anim.left);
        anim_right = AnimationUtils.loadAnimation(this, R.anim.right);
        // getDefaultSensor returns null on devices without an accelerometer, and onStart checks
        // for that before registering.
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
		Log.d(TAG, "mParent After2");
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than BACK go to the default handling first; MENU returns the result of super,
		// and every other key, BACK included, returns true.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			super.onKeyDown(keyCode, event);
		boolean bRet = true;

		switch (keyCode)
		{
		// BACK shows the exit prompt and is consumed here, so the default back handling does not
		// finish the activity behind it.
		case KeyEvent.KEYCODE_BACK:
			showDialog(ExitDialog2);
			break;
		case KeyEvent.KEYCODE_MENU:
			bRet = super.onKeyDown(keyCode, event);
			break;
		}
		return bRet;
	}
	
	
	/**
	 * Builds each dialog once per id. Its buttons decide whether the game restarts, continues or
	 * the activity finishes, and every path that finishes removes pending TimerMsg and CheckMsg
	 * messages first.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		AlertDialog alertDialog = null;
		switch(id)
		{
		case InfoDialog:
			alertDialog = new AlertDialog.Builder(this).setTitle("Information").setMessage(
					getString(R.string.app_name) + " " + getString(R.string.app_ver) + "\n" + 
					"(c) Copyright 2010 Sample Studio. \nAll Rights Reserved. \n\n" +
					"www.twitter.com/sample_studio").setIcon(R.drawable.icon).setPositiveButton(getString(R.string.close), null).create();
			return alertDialog;
		case ExitDialog:
			alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.game_over)).setMessage("Final Score : " + nScore).setIcon(R.drawable.icon)
				.setPositiveButton(getString(R.string.new01), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {    
						// User clicked OK so do some stuff
						Log.d(TAG, "ExitDialog start 010");
						// initGame sets TimerStatus to TIMER_NORMAL, so the startPuzzle that
						// follows does post a tick; Level is reset only after initBlock, so the
						// new board uses the previous game's number of colours.
						initGame();
						startPuzzle();
					}
				}).setNegativeButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel so do some stuff */
						mHandler.removeMessages(TimerMsg);
						mHandler.removeMessages(CheckMsg);
						finish();
					}
				}).create();
			return alertDialog;
		case HelpDialog:
			alertDialog = new AlertDialog.Builder(this).setTitle("Help").setMessage(getString(R.string.help01)+"\n"+getString(R.string.help02)+"\n"+getString(R.string.help03)).setIcon(R.drawable.icon).setPositiveButton("Close", new DialogInterface.OnClickListener() { 
					// Undoes the pause set by the pause button and restarts the tick chain.
					public void onClick(DialogInterface dialog, int whichButton) {    
						/* User clicked OK so do some stuff */
						TimerStatus = TIMER_NORMAL;
						startPuzzle();
					}
				}).create();
			return alertDialog;
		case NewDialog:
			Log.d(TAG, "NewDialog start");
			alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.new_game)).setMessage("Current Score : " + nScore).setIcon(R.drawable.icon)
				.setPositiveButton(getString(R.string.new02), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {    
						// User clicked OK so do some stuff
						Log.d(TAG, "NewDialog start 010");
						// Next level: blanks the board, raises Level and resets the clock, keeping
						// score and hearts; initBlock then refills every cell with values for the
						// new Level.
						for (int i=0; i<TOTAL_WIDTH*TOTAL_HEIGHT; i++) {
							ArrBlock[i] = 0;
							ArrBlockButton[i].setBackgroundDrawable(getResources().getDrawable(ArrColor[0]));
						}
						Log.d(TAG, "initBlock 20");
						BonusFlag = 0;
						Level++;
						setScore();

						TimerCount = 0;
						TimerStatus = TIMER_NORMAL;
						m_ProgressTimer.setProgress(0);
						initBlock();
						startPuzzle();
					}
				}).create();
			return alertDialog;
		case BuyDialog:
			Log.d(TAG, "BuyDialog start : "+getString(R.string.app_link));
			alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.game_over)).setMessage(getString(R.string.buy_string)).setIcon(R.drawable.icon)
				.setPositiveButton(getString(R.string.buy_button), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {    
						// User clicked OK so do some stuff
						Log.d(TAG, "BuyDialog start 010");
				        // Opens the link from the app_link string in whatever app handles
				        // ACTION_VIEW, then ends this activity.
				        Intent i = new Intent(Intent.ACTION_VIEW);
				        Uri u = Uri.parse(getString(R.string.app_link));
				        i.setData(u);
				        startActivity(i);
				        mHandler.removeMessages(TimerMsg);
						mHandler.removeMessages(CheckMsg);
				        finish();
					}
				}).setNegativeButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel so do some stuff */
						mHandler.removeMessages(TimerMsg);
						mHandler.removeMessages(CheckMsg);
						finish();
					}
				}).create();
			return alertDialog;
		case ExitDialog2:
			alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.finish)).setIcon(R.drawable.icon)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {    
						// Confirming here also submits score and level, which the quit buttons of
						// the other dialogs do not do.
						mHandler.removeMessages(TimerMsg);
				        mHandler.removeMessages(CheckMsg);
				        saveScore();
				        finish();
					}
				})
				.setNegativeButton(getString(R.string.no), null)
				.show();
			return alertDialog;
		default:
		}
		// Null for an unknown id.
		return d;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);

	    // Cached dialogs keep the text they were built with, so the score messages are rewritten
	    // here each time they are shown.
	    switch(id) {
	    case ExitDialog:
	        ((AlertDialog) dialog).setMessage("Final Score : " + nScore);
	        break;
	    case NewDialog:
	        ((AlertDialog) dialog).setMessage("Current Score : " + nScore);
	        break;
	    default:
	        break;
	    }
	}

	@Override
    public void onResume() {
    	super.onResume();
    	Log.d(TAG, "onResume Start");
    	// Resuming restarts the one-second tick chain. onPause only changes the flag, and a tick
    	// that comes while paused returns without reposting.
    	TimerStatus = TIMER_NORMAL;
    	startPuzzle();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	Log.d(TAG, "onPause");
    	// Only sets the flag; the tick already posted sees it when it arrives and ends the chain.
    	TimerStatus = TIMER_PAUSE;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Listening from onStart to onStop limits shake detection to the time the activity is
        // visible.
        if (accelerormeterSensor != null) {
        	sensorManager.registerListener(this, accelerormeterSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        if (sensorManager != null) {
        	sensorManager.unregisterListener(this);
        }
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    
    public void onSensorChanged(SensorEvent event) {
    	
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { 
          long currentTime = System.currentTimeMillis(); 
          long gabOfTime = (currentTime - lastTime); 
          // Samples less than 100 ms apart are dropped entirely, so lastX, lastY and lastZ hold
          // the last processed sample.
          if (gabOfTime > 100) { 
              lastTime = currentTime; 
              
              float x = event.values[DATA_X]; 
              float y = event.values[DATA_Y]; 
              float z = event.values[DATA_Z]; 
              
              // Change in the sum of the three axes per millisecond, scaled by 10000. Example: a
              // change of 33 over 110 ms gives 33/110*10000 = 3000, which does not exceed the
              // threshold; a change of 34 gives about 3091 and counts as a shake.
              float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / gabOfTime * 10000; 
              
              // At most one shake is acted on every 3000 ms, whichever branch it takes.
              if (speed > SHAKE_THRESHOLD && (currentTime - lastBombTime) > 3000) {
            	  Log.d(TAG, "onSensorChanged 100, Speed "+speed);
            	  lastBombTime = currentTime; 
            	  
            	  // An armed bomb takes priority, so the shake spends the bomb instead of a heart.
            	  if (BombStatus == Bomb_On) {
            		  Log.d(TAG, "onSensorChanged Bomb ON");
            		  BombStatus = Bomb_Off;
            		  btnBomb.setBackgroundDrawable(getResources().getDrawable(R.drawable.bomb_off));
            		  Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                	  vibe.vibrate(1000);
            		  pressBomb();
            	  } else if (Heart > 0) {
            		  // Shaking without an armed bomb costs a heart and reshuffles the board, or
            		  // ends the game at zero hearts. Once the game is over, it costs nothing more.
            		  Log.d(TAG, "onSensorChanged Bomb OFF");
     	   	   		  Heart--;
            		  setHeart();
            		  Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                	  vibe.vibrate(1000);                   	  
                	  if (Heart > 0) {
            		  	initBlock();
     	   	   		  } else {
                		  // Same game-over path as running out of time: submit the scores, cancel
                		  // pending ticks and checks, unblock taps and show the final score.
                		  saveScore();
                		  mHandler.removeMessages(TimerMsg);
                		  mHandler.removeMessages(CheckMsg);
                		  nTimerStatus = TIMER_NONE;
                		  
                		  showDialog(ExitDialog);
                	  }
            	  }
            	  
              }
              
              lastX = event.values[DATA_X]; 
              lastY = event.values[DATA_Y]; 
              lastZ = event.values[DATA_Z]; 
          } 
      }

    }
    
    /**
     * Picks a banner by locale: Korean uses the ad@m view and stops AdMob, while other languages
     * load AdMob and destroy the ad@m view. The ad@m listeners read AdMob_adView when they run,
     * and that field is assigned further down this method.
     */
    public void initAD() {
    	Log.d(TAG, "initAD 100");
    	
		// ad@m listener
		ADam_adView = (AdView) findViewById(R.id.daum_adview);
    	Log.d(TAG, "initAD 120");
		ADam_adView.setOnAdClickedListener(new OnAdClickedListener() {
			 @Override
			 public void OnAdClicked ()
			 {
				// OnAdClicked 이벤트가 발생한 시점에 호출됩니다.
					 Log.d(TAG, "광고를 클릭했습니다.");
			 }
		});

		ADam_adView.setOnAdFailedListener(new OnAdFailedListener() {
			 @Override
			 public void OnAdFailed (AdError error, String message)
			 {
				// OnAdFailed 이벤트가 발생한 시점에 호출됩니다.
				 Log.d(TAG, "AD@m Error : "+message);
					// When ad@m fails, its banner is hidden and destroyed and AdMob is loaded in
					// its place.
					ADam_adView.setVisibility(View.INVISIBLE);
					ADam_adView.destroy();
					AdMob_adView.loadAd(new AdRequest());
			 }
		});

		ADam_adView.setOnAdLoadedListener(new OnAdLoadedListener() {
			 @Override
			 public void OnAdLoaded ()
			 {
				// AdView에 광고가 정상적으로 로딩된 시점에 호출됩니다
					 Log.d(TAG, "광고가 정상적으로 로딩되었습니다.");
					 
						// When ad@m loads, it is shown and any AdMob load is stopped, so only one
						// banner network stays active.
						ADam_adView.setVisibility(View.VISIBLE);
						AdMob_adView.stopLoading();
			 }
		});

		ADam_adView.setOnAdWillLoadListener(new OnAdWillLoadListener() {
			 @Override
			 public void OnAdWillLoad (String url)
			 {	
				// OnAdWillLoad 이벤트가 발생한 시점에 호출됩니다.
				 Log.d(TAG, "광고를 불러옵니다. : "+url);
			 }
		});

		ADam_adView.setOnAdClosedListener(new OnAdClosedListener() {
			 @Override
			 public void OnAdClosed ()
			 {
				// OnAdClosed 이벤트가 발생한 시점에 호출됩니다.
					 Log.d(TAG, "광고를 닫았습니다.");
			 }
		});
		
		Log.d(TAG, "initAD 200");
		// admob start

		AdMob_adView = (com.google.ads.AdView) findViewById(R.id.admob_adView);

        final String lang = getResources().getConfiguration ().locale.getLanguage();  // ko, en
        Log.d(TAG, "loadQuiz (lang) : " + lang);
		if(lang.equalsIgnoreCase("ko")){
				AdMob_adView.stopLoading();
			ADam_adView.setVisibility(View.VISIBLE);
		} else {
			AdMob_adView.loadAd(new AdRequest());
			ADam_adView.destroy();
		}
    }

	/**
	 * Posts a single tick after 1000 ms in place of any pending one, so that a pause shorter
	 * than a tick does not leave two chains running. Does nothing while paused.
	 */
	void startPuzzle() {
		if (TimerStatus == TIMER_NORMAL) {
			mHandler.removeMessages(TimerMsg);
			mHandler.sendEmptyMessageDelayed(TimerMsg, 1000);
         }
	}

	/**
	 * Reshuffles the whole board through initBlock; hearts, score, level and timer are left
	 * unchanged.
	 */
	void pressBomb() {
		int nMaxColor = 0;
		Log.d(TAG, "pressBomb Start, max Color:"+nMaxColor);
		initBlock();
		Log.d(TAG, "pressBomb End");
	}
	
	/**
	 * Two-tap swap. The first tap records the cell and blinks its edge neighbours, of which there
	 * are at most four. The second tap clears those blinks, then cancels if it is on the same cell
	 * or a non-neighbour, or swaps the two values and posts CheckMsg for 300 ms later, with
	 * further taps ignored until that message is handled.
	 */
	void pressBlock(int index) {
		Log.d(TAG, "pressBlock, ["+index+"] = " + ArrBlock[index] + ", press index: "+nPressBlockIndex+", ");
		// a swap is still being checked
		if (nTimerStatus == TIMER_CHECK) {
			Log.d(TAG, "** pressBlock, Timer Checking...");
			return;
		}
		
			// Cleared on every tap that gets past the check guard; printBlock logs it.
			for (int i=0; i < TOTAL_WIDTH*TOTAL_HEIGHT; i++) {
				ArrBlockTemp[i] = 0;
			}
		Log.d(TAG, "pressBlock - nPressBlockStatus "+nPressBlockStatus);
		if (nPressBlockStatus == NO_PRESS_BLOCK) {
			// The bounds checks use the column (index % TOTAL_WIDTH) and the row (index /
			// TOTAL_WIDTH) so that neighbours stay on the grid and a left or right step does not
			// wrap into the next row. Example with width 8: index 8 is row 1, column 0, so index 7
			// is not blinked.
			nPressBlockStatus = PRESS_BLOCK;
    		// animation
    		if (index % TOTAL_WIDTH > 0) {
				ArrBlockButton[index-1].startAnimation(anim_blink);
    		}
			if (index % TOTAL_WIDTH < (TOTAL_WIDTH-1)) {
				ArrBlockButton[index+1].startAnimation(anim_blink);
			}
    		if (index / TOTAL_WIDTH > 0) {
				ArrBlockButton[index-TOTAL_WIDTH].startAnimation(anim_blink);
    		}
			if (index / TOTAL_WIDTH < (TOTAL_HEIGHT-1)) {
				ArrBlockButton[index+TOTAL_WIDTH].startAnimation(anim_blink);
			}
			
			nPressBlockIndex = index;
			CurrentIndex = -1;
			Log.d(TAG, "pressBlock - nPressBlockIndex "+nPressBlockIndex);
			// Waits for the second tap; nothing else changes yet.
			return;
		} else {
			nPressBlockStatus = NO_PRESS_BLOCK;
			CurrentIndex = index;
			// remove animation
    		if (nPressBlockIndex % TOTAL_WIDTH > 0) {
				ArrBlockButton[nPressBlockIndex-1].clearAnimation();
    		}
			if (nPressBlockIndex % TOTAL_WIDTH < (TOTAL_WIDTH-1)) {
				ArrBlockButton[nPressBlockIndex+1].clearAnimation();
			}
    		if (nPressBlockIndex / TOTAL_WIDTH > 0) {
				ArrBlockButton[nPressBlockIndex-TOTAL_WIDTH].clearAnimation();
    		}
			if (nPressBlockIndex / TOTAL_WIDTH < (TOTAL_HEIGHT-1)) {
				ArrBlockButton[nPressBlockIndex+TOTAL_WIDTH].clearAnimation();
			}
		}
		// Tapping the selected cell again cancels the selection and repaints that cell.
		if (nPressBlockIndex == index) {
			Log.d(TAG, "pressBlock - pressed same row");
			ArrBlockButton[nPressBlockIndex].setBackgroundDrawable(getResources().getDrawable(ArrColor[ArrBlock[nPressBlockIndex]]));
			nPressBlockIndex = -1;
			CurrentIndex = -1;
			return;
		}
		// Accepts blocks in one row whose indices differ by 1, or blocks whose indices differ by
		// TOTAL_WIDTH. The empty branch falls through to the swap below.
		if (((index-nPressBlockIndex == 1 || index-nPressBlockIndex == -1) && index/TOTAL_WIDTH == nPressBlockIndex/TOTAL_WIDTH) || index-TOTAL_WIDTH-nPressBlockIndex == 0 || (TOTAL_WIDTH+index)-nPressBlockIndex == 0) {
			
		}
		else {   // irregula block
			Log.d(TAG, "pressBlock - pressed irregualar button");
			// Cancels the selection; the second tap is not taken as a new first tap.
			ArrBlockButton[nPressBlockIndex].setBackgroundDrawable(getResources().getDrawable(ArrColor[ArrBlock[nPressBlockIndex]]));
			nPressBlockIndex = -1;
			Log.d(TAG, "pressBlock - pressed irregualar button 200");
			return;
		}
		// Swaps the two model values and repaints both buttons; CurrentIndex keeps the second cell
		// in case the swap must be undone.
		int tempArrBlock = ArrBlock[nPressBlockIndex];
		// move block
		Log.d(TAG, "pressBlock - move block 100");	
		ArrBlock[nPressBlockIndex] = ArrBlock[index];
		ArrBlockButton[nPressBlockIndex].setBackgroundDrawable(getResources().getDrawable(ArrColor[ArrBlock[index]]));
		ArrBlockButton[nPressBlockIndex].invalidate();
		ArrBlock[index] = tempArrBlock;
		ArrBlockButton[index].setBackgroundDrawable(getResources().getDrawable(ArrColor[tempArrBlock]));
		ArrBlockButton[index].refreshDrawableState();
		Log.d(TAG, "pressBlock - move block 200");	
		nTimerStatus = TIMER_CHECK;
		// check puzzle
		mHandler.sendEmptyMessageDelayed(CheckMsg, 300);
	}

	/**
	 * Finds and resolves one match per call and returns the number of cells cleared, or 0; callers
	 * loop until it returns 0. Rows are scanned first, from the top-left, and columns only when no
	 * row match exists. Cleared cells are marked -1 and then overwritten as the cells above fall
	 * into them, with new random values entering at the top.
	 */
	int checkPuzzle() {
		Log.d(TAG, "checkPuzzleGaro Start");
    	//check left & right
		int nCount = 0;
    	// The column test keeps all three cells in one row. Example with width 8: i=5 is column 5,
    	// so cells 5, 6 and 7 are tested; i=6 is column 6 and is skipped, since cell 8 starts the
    	// next row.
    	for (int i=0; i < TOTAL_WIDTH*TOTAL_HEIGHT; i++) {
    		// check 가로로 같은 색상이 3개이상인가?
        	if ((i % TOTAL_WIDTH) < (TOTAL_WIDTH - 2) && ArrBlock[i] == ArrBlock[i+1] && ArrBlock[i] == ArrBlock[i+2]) {
        		nCount = 3;
            	Log.d(TAG, "checkPuzzle 100, i:"+i);
        		if (i % TOTAL_WIDTH < (TOTAL_WIDTH - 2)) {
        			// Extends the run to the right while the value matches; x%TOTAL_WIDTH becomes
        			// 0 at the start of the next row, which ends the loop at the row's last cell.
        			for (int x=(i+3); (x % TOTAL_WIDTH)>0; x++) {
    					if (ArrBlock[i] == ArrBlock[x]) {
    						ArrBlock[x] = -1;
    						nCount += 1;
    					} else {
    						break;
    					}
        			}
        		}
        		
    			// ArrBlock[i] is cleared only after the extension loop, which compares against it.
    			ArrBlock[i] = -1;
    			ArrBlock[i+1] = -1;
    			ArrBlock[i+2] = -1;
            	Log.d(TAG, "checkPuzzle 105, nCount:"+nCount);
    			// Each cleared column drops by one row: each cell from the cleared one upward
    			// takes the value above it, and the top cell gets getRndColor(). Example with
    			// width 8 and a clear at index 17 (row 2): 17 takes 9's value, 9 takes 1's, then 1
    			// gets a new value.
    			for (int k=i; k < i+nCount; k++) {
                	Log.d(TAG, "checkPuzzle 110, nCount:"+nCount+", k:"+k);
    				int l=k;
        			while(l >= TOTAL_WIDTH) {
                    	Log.d(TAG, "checkPuzzle 120, nCount:"+nCount+", l:"+l);
        				ArrBlock[l] = ArrBlock[l-TOTAL_WIDTH];
                    	Log.d(TAG, "checkPuzzle 130, nCount:"+nCount+", l:"+l);
        				ArrBlockButton[l].setBackgroundDrawable(getResources().getDrawable(ArrColor[ArrBlock[l-TOTAL_WIDTH]]));
                    	Log.d(TAG, "checkPuzzle 140, nCount:"+nCount+", l:"+l);
        				l -= TOTAL_WIDTH;
        			}
                	Log.d(TAG, "checkPuzzle 150, nCount:"+nCount+", k:"+k);
    				ArrBlock[l] = getRndColor();
        			ArrBlockButton[l].setBackgroundDrawable(getResources().getDrawable(ArrColor[ArrBlock[l]]));
    			}
            	Log.d(TAG, "checkPuzzle End, true");
        		return nCount;
        	}
    	}
		// Only cells in row 2 or lower can be the bottom of a vertical triple, and scanning
		// backwards from the last cell finds the lowest, then rightmost, such triple first.
		Log.d(TAG, "checkPuzzleSero Start");
    	//check up & down
    	for (int i=(TOTAL_WIDTH*TOTAL_HEIGHT-1); i >= (TOTAL_WIDTH*2); i--) {
    		// check 세로로 같은 색상이 3개이상인가?
        	if ((ArrBlock[i] == ArrBlock[i-TOTAL_WIDTH] && ArrBlock[i] == ArrBlock[i-(TOTAL_WIDTH*2)])) {
            	Log.d(TAG, "checkPuzzle 200, i:"+i);
        		nCount = 3;
            	Log.d(TAG, "checkPuzzle 210, nCount:"+nCount);
        		// A triple whose bottom is in row 3 or lower can extend its run further upward.
        		if (i >= (TOTAL_WIDTH*3)) {
        			// Walks further up the same column, to its top cell, while the colour matches.
        			for (int x=(i-(TOTAL_WIDTH*3)); x >= 0; x-=TOTAL_WIDTH) {
    					if (ArrBlock[i] == ArrBlock[x]) {
    						ArrBlock[x] = -1;
    						nCount += 1;
    					} else {
    						break;
    					}
        			}
        		}
        		
    			ArrBlock[i] = -1;
    			ArrBlock[i-TOTAL_WIDTH] = -1;
    			ArrBlock[i-(TOTAL_WIDTH*2)] = -1;
            	Log.d(TAG, "checkPuzzle 220, nCount:"+nCount);
    			// The column from the bottom of the match upward shifts down by nCount rows, and
    			// its top nCount cells get new values. Example with width 8, i=40 and nCount 3: 40
    			// takes 16's value, 32 takes 8's, 24 takes 0's, then 16, 8 and 0 are refilled.
    			for (int k=i; k >= 0; k-=TOTAL_WIDTH) {
                	Log.d(TAG, "checkPuzzle 230, nCount:"+nCount+", k:"+k);
    				if (k-(TOTAL_WIDTH*nCount) >= 0) {
        	        	Log.d(TAG, "checkPuzzle 231, nCount:"+nCount+", k:"+k);
    					ArrBlock[k] = ArrBlock[k-(TOTAL_WIDTH*nCount)];
    					ArrBlockButton[k].setBackgroundDrawable(getResources().getDrawable(ArrColor[ArrBlock[k-(TOTAL_WIDTH*nCount)]]));
    				} else {
        	        	Log.d(TAG, "checkPuzzle 240, nCount:"+nCount+", k:"+k);
        				ArrBlock[k] = getRndColor();
            			ArrBlockButton[k].setBackgroundDrawable(getResources().getDrawable(ArrColor[ArrBlock[k]]));
        	        	Log.d(TAG, "checkPuzzle 260, nCount:"+nCount+", k:"+k+", kk:"+ArrBlock[k]);
    				}
    			}
            	Log.d(TAG, "checkPuzzle 400, nCount : "+nCount);
            	Log.d(TAG, "checkPuzzle End, true");
        		return nCount;
        	}
    	}
    	Log.d(TAG, "checkPuzzle End, false");
    	// No run of three anywhere on the board.
    	return 0;
	}

	/**
	 * While checkEmptyRow reports a gap, moves whole columns one step left into each column whose
	 * bottom cell is 0, leaving 0 in the column that moved.
	 */
	void moveToLeft() {
		while (checkEmptyRow()) {
		for (int i=0; i < (TOTAL_WIDTH-1); i++) {
			if (ArrBlock[TOTAL_WIDTH*(TOTAL_HEIGHT-1)+i] == 0) {
				Log.d(TAG, "moveToLeft, find empty row = "+i);
				for (int j=0; j < TOTAL_HEIGHT; j++) {
					ArrBlock[TOTAL_WIDTH*j+i] = ArrBlock[TOTAL_WIDTH*j+i+1];
                    ArrBlockButton[TOTAL_WIDTH*j+i].setBackgroundDrawable(getResources().getDrawable(ArrColor[ArrBlock[TOTAL_WIDTH*j+i+1]]));
					ArrBlock[TOTAL_WIDTH*j+i+1] = 0;
					ArrBlockButton[TOTAL_WIDTH*j+i+1].setBackgroundDrawable(getResources().getDrawable(ArrColor[ArrBlock[0]]));				
				}
			}
		}
		}
		
	}
	
	/**
	 * Returns true when a bottom-row cell other than the last is 0 and the bottom-row values from
	 * there to the right end add up to more than 0; the sum is not reset between columns.
	 */
	boolean checkEmptyRow() {
		int sum = 0;
		for (int i=0; i < (TOTAL_WIDTH-1); i++) {
			if (ArrBlock[TOTAL_WIDTH*(TOTAL_HEIGHT-1)+i] == 0) {
				for (int j=(TOTAL_WIDTH*(TOTAL_HEIGHT-1)+i); j < TOTAL_WIDTH*(TOTAL_HEIGHT); j++) {
					sum += ArrBlock[j];
				}
				if (sum > 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns a column index. It scans cells in index order and stops at the first cell with a
	 * positive value whose column, from that cell down, holds no value of 22 or more. If no cell
	 * qualifies, the scan ends at TOTAL_WIDTH*TOTAL_HEIGHT and the result is 0.
	 */
	int getMaxRow() {
		int nFound = 0;
		Log.d(TAG, "getMaxRow 01");
		int i;
    	for (i=0; i < (TOTAL_WIDTH*TOTAL_HEIGHT); i++) {
	         if (ArrBlock[i] > 0) {
	         	Log.d(TAG, "getMaxRow 02 "+i);
	         	nFound = 1;
	         	for (int j=i; j < (TOTAL_WIDTH*TOTAL_HEIGHT); j+=TOTAL_WIDTH) {
		         	if (ArrBlock[j] >= 22) {
		         		nFound = 0;
		         		break;
		         	}
	         	}
	         }
	         if (nFound == 1) {
	         	break;
	         }
    	}
    	int j = i%TOTAL_WIDTH;
		Log.d(TAG, "getMaxRow return = "+j);
    	return j;
	}
    
	/**
	 * Counts each positive value and returns the most frequent one. On a tie the lower value wins,
	 * because only a strictly larger count replaces the best; the inner while runs at most once,
	 * like an if, and a board with no positive cells returns 0.
	 */
	int getMaxColor() {
		int max = 0;
		int maxindex = 0;
		int tempColor[] = new int[TOTAL_COLOR];
		for (int i=0; i < TOTAL_COLOR; i++) {
			tempColor[i] = 0;
		}
    	for (int i=0; i < (TOTAL_WIDTH*TOTAL_HEIGHT); i++) {
        		for (int j=0; j < TOTAL_COLOR; j++) {
	         		if (ArrBlock[i] > 0 && ArrBlock[i] == j) {
	         			tempColor[j]++;
	         		}
        		}
    	}
		
		for (int i=0; i<tempColor.length; i++) {
			while (tempColor[i] > max) {
				max = tempColor[i];
				maxindex = i;
			}	
		}
		Log.d(TAG, "getMaxColor return = "+maxindex);
		return maxindex;
	}
	
	/**
	 * Shows Heart as filled and empty symbols for 0..3 and as filled symbols only for 4..7; any
	 * other value leaves the text as it was.
	 */
	void setHeart() {
		switch (Heart) {
		case 0:
			hearttxt.setText(" ♡♡♡ ");
			break;
		case 1:
			hearttxt.setText(" ♡♡♥ ");
			break;
		case 2:
			hearttxt.setText(" ♡♥♥ ");
			break;
		case 3:
			hearttxt.setText(" ♥♥♥ ");
			break;
		case 4:
			hearttxt.setText(" ♥♥♥♥ ");
			break;
		case 5:
			hearttxt.setText(" ♥♥♥♥♥ ");
			break;
		case 6:
			hearttxt.setText(" ♥♥♥♥♥♥ ");
			break;
		case 7:
			hearttxt.setText(" ♥♥♥♥♥♥♥ ");
			break;
		}
	}
	
	void setScore() {
		leveltxt.setText(" Lv. "+Level);
		String sScore;
		// Groups digits by the default locale, so 12345 shows as 12,345 in English.
		sScore = String.format("%,d", nScore);
		Log.d(TAG, "setScore20 "+sScore+" "+nScore);
		scoretxt.setText(sScore);
	}
	
	/**
	 * Gives tiered points per cell by count: below 4 earns 10 each, 4-5 earns 30, 6-9 earns 60,
	 * 10-14 earns 100, and 15 or more earns 150. Example: 5 gives 150 and 10 gives 1000.
	 */
	int getScore(int count){
		int returnScore = 0;
		if (count < 4) {
			returnScore = 10 * count;
		} else if (count < 6) {
			returnScore = 30 * count;
		} else if (count < 10) {
			returnScore = 60 * count;
		} else if (count < 15) {
			returnScore = 100 * count;
		} else {
			returnScore = 150 * count;
		}
		return returnScore;
	}
	
	int getRndColor() {
		Random Rnd = new Random();
		int RndColor;
		// Returns a value in 1..Level+5 until Level+5 reaches 24, and in 1..24 from then on.
		// Example: Level 1 uses nextInt(6)+1, giving 1..6, and Level 19 or above gives 1..24. It
		// never returns 0, so refills are never blank.
		if (Level+FIRST_LEVEL_MON >= TOTAL_COLOR-1) {
			RndColor = Rnd.nextInt(TOTAL_COLOR-1)+1;
		} else {
			RndColor = Rnd.nextInt(Level+FIRST_LEVEL_MON)+1;
		}
		return RndColor;		
	}

	/**
	 * Submits the score and the level as two OpenFeint scores to leaderboards whose ids come from
	 * string resources; results arrive in callbacks, and only failures are reported, as a toast.
	 */
	void saveScore() {
			Score s = new Score(nScore, null);
		Leaderboard l = new Leaderboard(getString(R.string.of_leaderboard_id));
			s.submitTo(l, new Score.SubmitToCB() {
			@Override public void onSuccess(boolean newHighScore) {
			}
			@Override public void onFailure(String exceptionMessage) {
				Toast.makeText(mParent, "Error (" + exceptionMessage + ") posting score.", Toast.LENGTH_SHORT).show();
				}
			});
		
		Score s2 = new Score(Level, null);
		Leaderboard l2 = new Leaderboard(getString(R.string.of_leaderboard_id_level));
			s2.submitTo(l2, new Score.SubmitToCB() {
			@Override public void onSuccess(boolean newHighScore) {
			}
			@Override public void onFailure(String exceptionMessage) {
				Toast.makeText(mParent, "Error (" + exceptionMessage + ") posting score.", Toast.LENGTH_SHORT).show();
			}
			});
		}
	
	/**
	 * Unlocks the given achievement and sets this activity's result to RESULT_OK on success, or to
	 * RESULT_CANCELED with a toast on failure.
	 */
	void saveAchievement(String achievementID) {
		Achievement a = new Achievement(achievementID);
        a.unlock(new Achievement.UnlockCB() {
                  @Override public void onSuccess(boolean newUnlock) {
                    mParent.setResult(RESULT_OK);
                  }
                  @Override public void onFailure(String exceptionMessage) {
                    Toast.makeText(mParent, "Error (" + exceptionMessage + ") unlocking achievement.", Toast.LENGTH_SHORT).show();
                    mParent.setResult(RESULT_CANCELED);
                  }
                });
	}
    
    /**
     * Created with no looper argument, so it handles messages on the thread that constructs the
     * activity, the main thread, and can update views directly.
     */
    Handler mHandler = new Handler() {
    	public void handleMessage (Message msg) {
    		int nCheckCount = 0;
    		Boolean nCheck = true;
    		int nCount = 0; 
    		// Cancelling the toast does not depend on game state.
    		if (msg.what == ToastCancelMsg) {
    			Log.d(TAG, "toast cancel");
    			t.cancel();
    			return;
    		}
    		if (msg.what == CheckMsg) {
        		Log.d(TAG, "handleMessage start");
	    		// Resolves matches repeatedly, so chains caused by falling blocks add to the same
	    		// nCount; nCheckCount counts every call, including the last one that found
	    		// nothing.
	    		while(nCheck) {
	    			int nCountTemp = checkPuzzle();
	    			if (nCountTemp == 0) {
	    				nCheck = false;
	    			} else {
	    				nCount += nCountTemp;
	    			}
	    			nCheckCount++;
	    		}
	    		// An nCheckCount of 1 means the very first check found nothing, so the swap is
	    		// undone; mSleep blocks the main thread for 200 ms before the undo.
	    		Log.d(TAG, "pressBlock - move block 300");
	    		// no match found: swap the blocks back
	    		if (nCheckCount==1) {
	    			Log.d(TAG, "pressBlock - comeback block");
	    			mSleep(200);
	                int tempArrBlock = ArrBlock[nPressBlockIndex];
	                Log.d(TAG, "pressBlock - move block 320");
	                ArrBlock[nPressBlockIndex] = ArrBlock[CurrentIndex];
	                ArrBlockButton[nPressBlockIndex].setBackgroundDrawable(getResources().getDrawable(ArrColor[ArrBlock[CurrentIndex]]));
	                Log.d(TAG, "pressBlock - move block 340");
	                ArrBlock[CurrentIndex] = tempArrBlock;
	                ArrBlockButton[CurrentIndex].setBackgroundDrawable(getResources().getDrawable(ArrColor[tempArrBlock]));
	                Log.d(TAG, "pressBlock - move block 350");
	                anim_moveBlock(nPressBlockIndex, CurrentIndex);
	                Log.d(TAG, "pressBlock - move block 370");

	    		} else {
	        		// Example: a 3-cell clear at Level 1 scores (1+1)*10*3 + 0 = 60, and a 7-cell
	        		// chain at Level 2 scores (1+3)*10*7 + 10 = 290.
	        		Log.d(TAG, "pressBlock - move block 400, Total Count:"+nCount);
	    			// score
	    			
	    			nScore += (1 + (nCount/2)) * 10*nCount + ((Level-1)*10);
	    			
	    			setScore();
	    			
	    			if (nCount > MAX_BOMB_CHECK && BombStatus == Bomb_Off) {
	    				BombStatus = Bomb_On;
	    				btnBomb.setBackgroundDrawable(getResources().getDrawable(R.drawable.bomb_on));
	    			}
	    			// Reaching Level*10000 pauses the clock and offers the next level; otherwise a
	    			// large clear shows a combo toast and any clear can win back time.
	    			if (nScore >= (Level*LEVEL_UP_SCORE)) {
	    				TimerStatus = TIMER_PAUSE;
	    				showDialog(NewDialog);
	    			} else {
	    				if (nCount > MAX_BOMB_CHECK){
		    				customToastShow(1, nCount+" "+getString(R.string.combo), 1000);
		    			}
	                	// Winds the clock back by nCount ticks, but only when more than nCount
	                	// ticks have passed, so TimerCount stays positive. Example: TimerCount 40
	                	// and nCount 5 leave 35.
	                	if (TimerCount > nCount) {
	    					m_ProgressTimer.incrementProgressBy(-1*nCount);
	    					TimerCount -= nCount;
	    				}
	    			}
	    			Log.d(TAG, "pressBlock - move block 500, Score:"+nScore);
	    			nPressBlockIndex = -1;
	    		}
	    		// Re-enables taps whichever way the check went.
	    		nTimerStatus = TIMER_NONE;
	        	return;
           }
    		
    		if (msg.what == TimerMsg) {
        		// A tick that arrives while paused returns without reposting, which ends the chain
        		// until startPuzzle runs again with TIMER_NORMAL.
        		if (TimerStatus == TIMER_PAUSE) {
        			return;
        		}

        		TimerCount +=TIMER_SEC;
        		// Ticks 1..100 advance the bar and schedule the next tick; tick 101 means time is
        		// over.
        		if(TimerCount <= TOTAL_TIMER_SEC) {
        			m_ProgressTimer.incrementProgressBy(TIMER_SEC);
                	startPuzzle();
        		} else {   // TIMEOVER
        			Heart--;
		        	setHeart();
		        	Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		        	vibe.vibrate(1000);

                	// With hearts left, the board is reshuffled, pending checks are dropped, taps
                	// are re-enabled and the clock restarts from zero; with none left, the game
                	// ends.
                	if (Heart > 0) {
		        		initBlock();
	   	   			}
		        	
		        	if (Heart == 0) {
		        		saveScore();
		        		mHandler.removeMessages(TimerMsg);
		        		mHandler.removeMessages(CheckMsg);
		        		nTimerStatus = TIMER_NONE;
		        		
		        		showDialog(ExitDialog);
		        	}	else {
		        		TimerCount = 0;
		        		mHandler.removeMessages(TimerMsg);
				        mHandler.removeMessages(CheckMsg);
				        nTimerStatus = TIMER_NONE;
	    				m_ProgressTimer.setProgress(0);
			        	startPuzzle();
		        	}
        		}
	    	}
    	}
    };
    
    /**
     * Sleeps on the calling thread; an interrupt just ends the wait early.
     */
    void mSleep(int sleepTime) { 
    	try { 
    		Thread.sleep(sleepTime); 
    	} catch (InterruptedException e) { 
    	} 
    }
    	
    void anim_moveBlock(int index1, int index2) {
    	// The two blocks have just traded places: each slides in from the other's cell, the lower
    	// index's block moving left (or up) and the higher one's right (or down).
    	int first = Math.min(index1, index2);
    	int second = Math.max(index1, index2);
    	// Any difference other than 1 is treated as a vertical swap.
    	boolean sameRow = (second - first == 1);
    	ArrBlockButton[first].startAnimation(sameRow ? anim_left : anim_up);
    	ArrBlockButton[second].startAnimation(sameRow ? anim_right : anim_down);
    }
    	
	/**
	 * Shows text in a centred toast with a custom view, and an img of 1 adds the cloud background.
	 * A positive duration posts ToastCancelMsg to cancel the toast after that many milliseconds; t
	 * is replaced on every call, so a pending cancel acts on the newest toast.
	 */
	private void customToastShow(int img, CharSequence text, int duration) {
		TextView tv = new TextView(getApplicationContext());
		tv.setText(text);
		tv.setTextSize(18);
		tv.setTextColor(Color.BLACK);
		
		LinearLayout ll = new LinearLayout(getApplicationContext());
		ll.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		if (img==1){
			ll.setBackgroundResource(R.drawable.cloud_jon_phillips_02);
		}
        ll.setGravity(Gravity.CENTER);
		ll.addView(tv);
		
		t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.setView(ll);
		t.show();
		if (duration > 0) {
			mHandler.sendEmptyMessageDelayed(ToastCancelMsg, duration);
		}
	}
	
	/**
	 * Marks every cell -1 so that shuffleBlock refills the whole board; the first call shows the
	 * start message for 2000 ms, and later calls show the shuffle message for 1000 ms.
	 */
	void initBlock() {
		if (firstCall > 0) {
			customToastShow(1, getString(R.string.shuffle), 1000);
		} else {
			customToastShow(1, getString(R.string.start_msg), 2000);
		}
		for (int i=0; i < TOTAL_WIDTH*TOTAL_HEIGHT; i++) {
			ArrBlock[i] = -1;
		}
		firstCall = 1;
		shuffleBlock();
    }
	
	/**
	 * Fills each -1 cell in index order, so its left and upper neighbours are already set. A value
	 * that would make three in a row with the two cells to its left, or with the two above, is
	 * drawn again, so a full refill from initBlock starts with no runs of three. At least five
	 * values are available and at most two are ruled out per cell, so the loop can always finish.
	 */
	void shuffleBlock() {
    	int i;
    	int RndColor = 0;
    	Random Rnd = new Random();
		
		// init
		for (i=0; i < TOTAL_WIDTH*TOTAL_HEIGHT; i++) {

			if (ArrBlock[i] < 0) {
				while (RndColor <= 0) {
					if (Level+FIRST_LEVEL_MON >= TOTAL_COLOR-1) {
						RndColor = Rnd.nextInt(TOTAL_COLOR-1)+1;
					} else {
						RndColor = Rnd.nextInt(Level+FIRST_LEVEL_MON)+1;
					}
					// check == 가로
					if ((i % TOTAL_WIDTH) >= 2 && (RndColor == ArrBlock[i-1] && RndColor == ArrBlock[i-2])) {
						RndColor = 0;
					}
					// check == 세로
					else if (i >= (TOTAL_WIDTH*2) && (RndColor == ArrBlock[i-TOTAL_WIDTH] && RndColor == ArrBlock[i-(TOTAL_WIDTH*2)])) {
						RndColor = 0;
					} else {
						break;
					}
				}
				ArrBlockButton[i].setBackgroundDrawable(getResources().getDrawable(ArrColor[RndColor]));
				ArrBlock[i] = RndColor;
				// Reset so that the while loop runs again for the next cell.
				RndColor = 0;
			}
		}
    }

    /**
     * Sets the value-to-drawable table, builds a new board, then resets hearts, score, level, bomb
     * and clock and refreshes the labels. initBlock runs before Level is set, so on the first
     * launch Level is still 0 and the board uses values 1..5, and on a restart it uses the
     * previous game's Level.
     */
    void initGame() {
        ArrColor[0] = R.drawable.mon_blank;
        ArrColor[1] = R.drawable.cartoon_animal_00;
        ArrColor[2] = R.drawable.cartoon_animal_01;
        ArrColor[3] = R.drawable.cartoon_animal_02;
        ArrColor[4] = R.drawable.cartoon_animal_03;
        ArrColor[5] = R.drawable.cartoon_animal_04;
        ArrColor[6] = R.drawable.cartoon_animal_05;
        ArrColor[7] = R.drawable.cartoon_animal_06;
        ArrColor[8] = R.drawable.cartoon_animal_07;
        ArrColor[9] = R.drawable.cartoon_animal_08;
        ArrColor[10] = R.drawable.cartoon_animal_09;
        ArrColor[11] = R.drawable.cartoon_animal_10;
        ArrColor[12] = R.drawable.cartoon_animal_11;
        ArrColor[13] = R.drawable.cartoon_animal_12;
        ArrColor[14] = R.drawable.cartoon_animal_13;
        ArrColor[15] = R.drawable.cartoon_animal_14;
        ArrColor[16] = R.drawable.cartoon_animal_15;
        ArrColor[17] = R.drawable.cartoon_animal_16;
        ArrColor[18] = R.drawable.cartoon_animal_17;
        ArrColor[19] = R.drawable.cartoon_animal_18;
        ArrColor[20] = R.drawable.cartoon_animal_19;
        ArrColor[21] = R.drawable.cartoon_animal_20;
        ArrColor[22] = R.drawable.cartoon_animal_21;
        ArrColor[23] = R.drawable.cartoon_animal_22;
        ArrColor[24] = R.drawable.cartoon_animal_23;
		Log.d(TAG, "initBlock 10");
		initBlock();
		Log.d(TAG, "initBlock 20");
		Heart = TOTAL_HEART;
		nScore = 0;
		Level = 1;
		
		BonusFlag = 0;
		BombStatus = Bomb_Off;
    	TimerCount = 0;
    	TimerStatus = TIMER_NORMAL;
		m_ProgressTimer.setProgress(0);
		
		Log.d(TAG, "initBlock 30");
    	setHeart();
		setScore();
		
		Log.d(TAG, "initBlock 40");
	}

	/**
	 * Logs ArrBlockTemp one grid row per line; a width of 8 prints eight values per row, and any
	 * other width prints ten.
	 */
	void printBlock() {
		Log.d(TAG, "----------------------------------");
		for (int i=0; i < TOTAL_HEIGHT; i++) {
			if (TOTAL_WIDTH == 8) {
				Log.d(TAG, ""+ArrBlockTemp[TOTAL_WIDTH*i]+ "-"
						+ArrBlockTemp[TOTAL_WIDTH*i+1]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+2]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+3]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+4]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+5]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+6]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+7]);
			}
			else {
				Log.d(TAG, ""+ArrBlockTemp[TOTAL_WIDTH*i]+ "-"
						+ArrBlockTemp[TOTAL_WIDTH*i+1]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+2]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+3]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+4]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+5]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+6]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+7]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+8]+"-"
						+ArrBlockTemp[TOTAL_WIDTH*i+9]);
			}
		}
		Log.d(TAG, "----------------------------------");
	}
	
	// release memory
	public void onDestroy(){
		// Logs the native heap's total, free and allocated sizes in thousands of bytes, then
		// recycles the view tree before the superclass teardown.
		Log.d(TAG, "Total : "+Debug.getNativeHeapSize()/1000 
				+ ", Free : "+Debug.getNativeHeapFreeSize()/1000 
				+ ", Alloc : "+Debug.getNativeHeapAllocatedSize()/1000);
		
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}
}
