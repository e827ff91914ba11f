// Stand-in for the OpenFeint SDK's achievement: there is no server here, so an unlock is logged
// and is new only the first time for an id since the app started.
package com.openfeint.api.resource;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Achievement {
	private static final Set<String> unlocked = new HashSet<String>();

	public interface UnlockCB {
		void onSuccess(boolean newUnlock);
		void onFailure(String exceptionMessage);
	}

	private final String id;

	public Achievement(String id) {
		this.id = id;
	}

	public void unlock(UnlockCB cb) {
		Log.i("OpenFeint", "unlock achievement " + id);
		cb.onSuccess(unlocked.add(id));
	}
}
