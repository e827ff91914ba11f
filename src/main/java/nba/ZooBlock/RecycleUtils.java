package nba.ZooBlock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Releases a view tree's drawables so that a closing screen gives its memory back.
 */
public class RecycleUtils {
	public static void recursiveRecycle(View root) {
		if (root == null) {
			return;
		}
		root.setBackgroundDrawable(null);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			group.removeAllViews();
		}
		if (root instanceof ImageView) {
			((ImageView) root).setImageDrawable(null);
		}
	}
}
