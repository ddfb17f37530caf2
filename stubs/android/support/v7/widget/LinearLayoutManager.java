/*
 * Stand-in for the support library's LinearLayoutManager: a vertical list, scrolled through the
 * ListView of the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(final Context context) {
    }

    public void scrollToPosition(final int position) {
        // Before setLayoutManager the call is dropped, whereas the support manager keeps it as a
        // pending position for the next layout.
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    /** The adapter position of the first row that is fully visible, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        final int top = recyclerView.getPaddingTop();
        final int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            final View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
