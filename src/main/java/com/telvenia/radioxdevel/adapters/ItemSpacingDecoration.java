/*
 * An item decoration that gives every row a bottom gap and the first row a top gap too, so spacing
 * is equal above, between and below rows.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts 8 dp between list rows and above the first one.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private static final int SPACING_DP = 8;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // At density 2.5, 8 dp rounds to 20 px.
        int spacing = Math.round(SPACING_DP * view.getResources().getDisplayMetrics().density);
        if (parent.getChildAdapterPosition(view) == 0)
            outRect.top = spacing;
        outRect.bottom = spacing;
    }
}
