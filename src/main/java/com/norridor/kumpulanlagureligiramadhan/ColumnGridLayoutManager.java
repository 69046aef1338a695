package com.norridor.kumpulanlagureligiramadhan;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager implements a layout that detects the span count
 * by creating the grid where the item width is closest to a target column width derived from the theme.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the last count passed to setSpanCount.
     */
    protected int spanCount;

    /**
     * The span count given at construction; each recalculation starts from it.
     */
    private int initialSpanCount;

    /**
     * Weak, so a detached RecyclerView is not kept alive. When empty, calculateSpanCount returns
     * its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * One-shot listener: removes itself on the first layout pass, then recomputes once the width
     * is known.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @TargetApi(16)
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = recyclerView;
            // The pre-16 API only has the deprecated removal method name.
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(initialSpanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.initialSpanCount = spanCount;
    }

    /**
     * Calculate span count in order to have the cell width closest to the target column width,
     * i.e. the theme's reference width divided by the initial span count.
     * @param initial_value the span count to start from and to fall back to
     * @return the chosen span count
     */
    protected final int calculateSpanCount(final int initial_value){
        RecyclerView rv = recyclerViewRef.get();
        if(rv == null)
            return initial_value;
        if(rv.getWidth() == 0){
            //We are not laid-out yet, don't do anything
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
            return initial_value;
        }
        Context ctx = rv.getContext();
        if(!ThemeUtils.isColumnLayoutEnabled(ctx)){
            // Column adjustment is not enabled for this context
            return initial_value;
        }
        int width = rv.getWidth();
        // initial_value must be positive. Example: reference 1080, initial 3 gives a target of
        // 360. At width 1440, 3 columns gives 480 (diff 120), 4 gives 360 (diff 0), 5 gives 288
        // (diff 72, growing), so the loop stops and picks 4.
        int desired_column_width = ThemeUtils.getReferenceWidth(ctx) / initial_value;
        int last_diff = Integer.MAX_VALUE;
        int best_column_count = initial_value;
        int min_diff = Integer.MAX_VALUE;
        // Try a few column counts starting at the initial one and keep the one which is closest.
        for(int counter = 0; counter < 9; ++counter){
            int column_count = initial_value+counter;
            int actual_column_width = width / column_count;
            int current_diff = Math.abs(actual_column_width - desired_column_width);
            if(current_diff < min_diff){
                min_diff = current_diff;
                best_column_count = column_count;
            }else if(current_diff > last_diff){
                // As soon as we start getting away from the min. value, stop trying.
                // The min. value will definitely not be further away.
                break;
            }
            last_diff = current_diff;
        }
        return best_column_count;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
