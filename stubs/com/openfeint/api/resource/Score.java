// Stand-in for the OpenFeint SDK's score: there is no leaderboard server here, so a submitted
// score is logged and compared with the best one this leaderboard was sent since the app started.
package com.openfeint.api.resource;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Score {
	private static final Map<String, Long> best = new HashMap<String, Long>();

	public interface SubmitToCB {
		void onSuccess(boolean newHighScore);
		void onFailure(String exceptionMessage);
	}

	private final long score;

	public Score(long score, String displayText) {
		this.score = score;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
		Log.i("OpenFeint", "submit score " + score + " to leaderboard " + leaderboard.id);
		Long old = best.get(leaderboard.id);
		boolean newHighScore = old == null || score > old;
		if (newHighScore) {
			best.put(leaderboard.id, score);
		}
		cb.onSuccess(newHighScore);
	}
}
