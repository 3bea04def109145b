/*
 * Draws a grouped list: a divider under each row, a title bar in the space left above the first
 * row of each group, and a floating title for the top visible row's group drawn over the content.
 * Groups come from keys, which setKeys fills with adapter positions and their titles.
 * setmTitleHeight sets the bar height, and both should be set before layout. getItemOffsets
 * reserves the space that onDraw paints into. onDrawOver pushes the floating title up as the next
 * group's header arrives.
 */
package com.alribex.hongkongitv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.alribex.hongkongitv.interfaces.IFavorites;

import java.util.HashMap;
import java.util.Map;

/**
 * Lines between rows, a title bar above the first row of each group (keys: adapter position to
 * title) and the title of the top row's group kept floating at the top of the list.
 */
public class FloatingItemDecoration extends RecyclerView.ItemDecoration implements IFavorites {
    /**
     * A position found here starts a group. Positions between keys belong to the nearest key at or
     * before them.
     */
    private Map<Integer, String> keys = new HashMap<>();
    /**
     * Zero until setmTitleHeight is called, which leaves no space for titles and draws them flat.
     */
    private int mTitleHeight;
    private int dividerWidth;
    private int dividerHeight;
    private int textPadding;
    private Paint dividerPaint = new Paint();
    private Paint titlePaint = new Paint();
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * dividerWidth is the line's inset from each side, dividerHeight its thickness.
     */
    public FloatingItemDecoration(Context context, int color, int dividerWidth, int dividerHeight) {
        this.dividerWidth = dividerWidth;
        this.dividerHeight = dividerHeight;
        dividerPaint.setColor(color);
        titlePaint.setColor(Color.rgb(242, 242, 242));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()));
        // Left indent of the title text, 16 dp converted to pixels.
        textPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
    }

    public void setKeys(Map<Integer, String> keys) {
        this.keys = keys;
    }

    public void setmTitleHeight(int titleHeight) {
        this.mTitleHeight = titleHeight;
    }

    @Override
    public boolean isFirstPosition(int position) {
        return keys.containsKey(position);
    }

    @Override
    public String getGroupTitle(int position) {
        // Walks backwards one position at a time. For example, with keys {0:"A", 5:"B"}, position
        // 7 gives "B", position 3 gives "A", and any position before the first key gives null.
        while (position >= 0) {
            if (keys.containsKey(position)) {
                return keys.get(position);
            }
            position--;
        }
        return null;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view being removed can report NO_POSITION (-1). That is never a key unless set, so the
        // view gets no title space.
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, isFirstPosition(position) ? mTitleHeight : 0, 0, dividerHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (isFirstPosition(position)) {
                // The bar goes into the space reserved above the row by getItemOffsets.
                drawTitle(c, left, right, child.getTop() - mTitleHeight, keys.get(position));
            }
            // Inset dividerWidth from both padded edges, and drawn into the bottom offset reserved
            // for it.
            c.drawRect(left + dividerWidth, child.getBottom(), right - dividerWidth, child.getBottom() + dividerHeight, dividerPaint);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildCount() == 0) {
            return;
        }
        View child = parent.getChildAt(0);
        // NO_POSITION here makes getGroupTitle(-1) return null, so nothing floats.
        int position = parent.getChildAdapterPosition(child);
        String title = getGroupTitle(position);
        if (title == null) {
            return;
        }
        int top = parent.getPaddingTop();
        // the next group's title pushes this one up
        if (isFirstPosition(position + 1) && child.getBottom() + dividerHeight < top + mTitleHeight) {
            top = child.getBottom() + dividerHeight - mTitleHeight;
        }
        drawTitle(c, parent.getPaddingLeft(), parent.getWidth() - parent.getPaddingRight(), top, title);
    }

    private void drawTitle(Canvas c, int left, int right, int top, String title) {
        c.drawRect(left, top, right, top + mTitleHeight, titlePaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centres the text vertically; ascent is negative. For example, height 40, ascent −11 and
        // descent 3 put the baseline at top + (40 + 11 − 3) / 2 = top + 24.
        c.drawText(title, left + textPadding, top + (mTitleHeight - metrics.ascent - metrics.descent) / 2, textPaint);
    }
}
