/*
 * Paints one shared header view above rows that start a section: getItemOffsets opens a gap of the
 * header's height above them and onDrawOver draws into that gap. The callback picks those adapter
 * positions and supplies their text.
 */
package com.telvilix.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a header, inflated from a layout whose root is a TextView, above each row that opens a
 * section. Sticky keeps the top row's section header pinned to the top of the list.
 */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    public interface SectionCallback {
        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }

    private final int mHeaderLayoutId;
    private final boolean mSticky;
    private final SectionCallback mCallback;
    /**
     * Inflated once, reused for every row, and never attached to the list.
     */
    private TextView mHeader;

    public RecyclerSectionItemDecoration(int headerLayoutId, boolean sticky, SectionCallback callback) {
        mHeaderLayoutId = headerLayoutId;
        mSticky = sticky;
        mCallback = callback;
    }

    private TextView getHeader(RecyclerView parent) {
        if (mHeader == null) {
            mHeader = (TextView) LayoutInflater.from(parent.getContext()).inflate(mHeaderLayoutId, parent, false);
        }
        final int width = parent.getWidth();
        // Before layout the list width is 0, so the header then measures unconstrained.
        mHeader.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A detached view gets a size only from layout(), which getHeight and draw rely on.
        mHeader.layout(0, 0, mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight());
        return mHeader;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Rows without an adapter position get no gap.
        final int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && mCallback.isSection(position)) {
            outRect.top = getHeader(parent).getMeasuredHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final TextView header = getHeader(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            // Sticky also heads the first visible row, even mid-section, using that row's own
            // header text.
            if (position == RecyclerView.NO_POSITION
                    || !(mCallback.isSection(position) || (mSticky && i == 0))) {
                continue;
            }
            header.setText(mCallback.getSectionHeader(position));
            // E.g. a child at top 40 with a 30-pixel header draws the header from 10.
            final int top = child.getTop() - header.getHeight();
            canvas.save();
            // Sticky clamps at 0, pinning the header while its row scrolls off; otherwise the
            // header scrolls away with the row.
            canvas.translate(0, mSticky ? Math.max(0, top) : top);
            header.draw(canvas);
            canvas.restore();
        }
    }
}
