package nba.ZooBlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the game on the 6 x 8 board that frame_6_8 is made for, then closes itself so that
 * leaving the game leaves the app.
 */
public class Launcher extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = new Intent(this, BlockBreaker.class);
		it.putExtra("row_num", 6);
		it.putExtra("column_num", 8);
		startActivity(it);
		finish();
	}
}
