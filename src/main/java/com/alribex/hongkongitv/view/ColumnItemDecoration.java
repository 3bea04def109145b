/*
 * Spaces the cells of a grid evenly: each cell gets half the space on every side, so two
 * neighbours end up a full space apart. onDraw then paints lines, line pixels thick, down the
 * middle of each cell's right gap and across the middle of its bottom gap.
 */
package com.alribex.hongkongitv.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alribex.hongkongitv.R;

/**
 * Puts space around each grid cell and a thin line in the middle of the gaps between cells.
 */
public class ColumnItemDecoration extends RecyclerView.ItemDecoration {
    private int space;
    private int line;
    private Paint paint = new Paint();

    public ColumnItemDecoration(int space, int line) {
        this.space = space;
        this.line = line;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // For example, space 20 gives 10 on each side and a 20 px gap between neighbours. Integer
        // division makes an odd space such as 15 give 7 per side and a 14 px gap.
        outRect.set(space / 2, space / 2, space / 2, space / 2);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        paint.setColor(parent.getResources().getColor(R.color.line));
        // Only attached children are drawn, so lines follow the visible cells as the grid scrolls.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int right = child.getRight() + space / 2;
            int bottom = child.getBottom() + space / 2;
            // Vertical line centred on the right gap, from the top of the gap above down to the
            // gap below. The next call draws a horizontal line centred on the bottom gap, from the
            // left gap to that same right edge.
            c.drawRect(right - line / 2f, child.getTop() - space / 2, right + line / 2f, bottom, paint);
            c.drawRect(child.getLeft() - space / 2, bottom - line / 2f, right, bottom + line / 2f, paint);
        }
    }
}
