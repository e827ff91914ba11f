// Stand-in for the ad@m SDK's banner view: there is no ad server here, so a banner that goes on
// screen without having been destroyed reports a failed load to its OnAdFailedListener.
package net.daum.adam.publisher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.daum.adam.publisher.impl.AdError;

public class AdView extends View {

	public interface OnAdClickedListener { void OnAdClicked(); }
	public interface OnAdFailedListener { void OnAdFailed(AdError error, String message); }
	public interface OnAdLoadedListener { void OnAdLoaded(); }
	public interface OnAdWillLoadListener { void OnAdWillLoad(String url); }
	public interface OnAdClosedListener { void OnAdClosed(); }

	/**
	 * The four listeners other than the failed one are only stored and never called in this stub,
	 * unlike the ad@m SDK, which reports loads and clicks to them.
	 */
	private OnAdClickedListener clickedListener;
	private OnAdFailedListener failedListener;
	private OnAdLoadedListener loadedListener;
	private OnAdWillLoadListener willLoadListener;
	private OnAdClosedListener closedListener;
	private boolean destroyed;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnAdClickedListener(OnAdClickedListener l) { clickedListener = l; }
	public void setOnAdFailedListener(OnAdFailedListener l) { failedListener = l; }
	public void setOnAdLoadedListener(OnAdLoadedListener l) { loadedListener = l; }
	public void setOnAdWillLoadListener(OnAdWillLoadListener l) { willLoadListener = l; }
	public void setOnAdClosedListener(OnAdClosedListener l) { closedListener = l; }

	public void destroy() {
		destroyed = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!destroyed && failedListener != null) {
			failedListener.OnAdFailed(new AdError(), "No ad could be loaded: no ad server here");
		}
	}
}
