/*
 * Reserves space between RecyclerView items and draws the theme's list divider in that space, item
 * by item. The constructor reads the divider drawable and padding; getItemOffsets then sizes each
 * item's gap, and onDraw paints the divider into it. Both ask shouldDrawDivider whether a given
 * child wants a divider. A view holder opts in or out by implementing DividerFilter, and other
 * holders fall back to showDividerByDefault. The orientation decides whether gaps run along each
 * item's top edge or its left edge.
 */
package com.mivorio.dev614087.app993736;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Fallback used by shouldDrawDivider for holders that do not implement DividerFilter.
     */
    private boolean showDividerByDefault;
    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    private int dividerPadding;
    private int edgeOffset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads android.R.attr.listDivider from the theme; the array is recycled as soon as the
        // drawable has been taken out.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = array.getDrawable(0);
        array.recycle();
        // VERTICAL lays the spacing out vertically and HORIZONTAL horizontally.
        if(orientation == RecyclerView.HORIZONTAL || orientation == RecyclerView.VERTICAL) {
            this.orientation = orientation;
            // hasHeader is fixed to true here, so adapter position 0 is treated as a header and
            // position 1 as the first content item.
            this.hasHeader = true;
            // The gap before each divider and the space at the list's ends both come from the same
            // material_padding dimension.
            this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
            this.edgeOffset = this.dividerPadding;
        } else {
            throw new IllegalArgumentException("invalid orientation");
        }
    }

    private boolean shouldDrawDivider(View view, RecyclerView recyclerView) {
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
        return holder instanceof SelectiveDividerItemDecoration.DividerFilter ? ((SelectiveDividerItemDecoration.DividerFilter) holder).isDividerEnabled() : this.showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int topOffset = 0;
        int bottomOffset = 0;

        // The first content item (after the optional header) gets extra leading space
        if(position == (this.hasHeader ? 1 : 0)) {
            topOffset = this.edgeOffset;
        } else if(position == itemCount - 1) {
            bottomOffset = this.edgeOffset;
        }

        // Position 0 never gets a divider. Example in VERTICAL with divider height 2 and padding
        // 16: position 1 with a divider gets top 2 + 16 + 16 = 34 and bottom 0, a middle item gets
        // top 18, and the last item gets top 18 and bottom 16.
        if(position > 0 && this.shouldDrawDivider(view, parent)) {
            topOffset += this.dividerPadding;
            if(this.orientation == RecyclerView.VERTICAL) {
                outRect.set(0, this.divider.getIntrinsicHeight() + topOffset, 0, bottomOffset);
            } else {
                outRect.set(this.divider.getIntrinsicWidth() + topOffset, 0, bottomOffset, 0);
            }
        } else if(this.orientation == RecyclerView.VERTICAL) {
            outRect.set(0, topOffset, 0, bottomOffset);
        } else {
            outRect.set(topOffset, 0, bottomOffset, 0);
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int start;
        if(this.orientation == RecyclerView.VERTICAL) {
            start = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerHeight = this.divider.getIntrinsicHeight();

            // The loop starts at child index 1, so the first attached child on screen never gets a
            // divider. This index counts children on screen, not adapter positions.
            for(int i = 1; i < childCount; ++i) {
                View view = parent.getChildAt(i);
                if(this.shouldDrawDivider(view, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // Adding 0.5 before the int cast turns an animated translation such as 2.6 px
                    // into 3, so the divider moves with the item.
                    int translationY = (int) (view.getTranslationY() + 0.5F);
                    // Places the divider just above the child's margin box, inside the space
                    // reserved by getItemOffsets.
                    int top = view.getTop() - params.topMargin + translationY - dividerHeight;
                    // The divider spans the parent's width minus its horizontal padding.
                    // dividerPadding is not drawn, so the padding gap lies above the divider, on
                    // the previous item's side.
                    this.divider.setBounds(start, top, right, top + dividerHeight);
                    this.divider.draw(c);
                }
            }

        } else {
            // The horizontal counterpart spans the parent's padded height and places the divider
            // just left of each child's left margin, shifted by its rounded X translation.
            start = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerWidth = this.divider.getIntrinsicWidth();

            for(int j = 1; j < childCount; ++j) {
                View child = parent.getChildAt(j);
                if(this.shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int translationX = (int) (child.getTranslationX() + 0.5F);
                    int left = child.getLeft() - lp.leftMargin + translationX - dividerWidth;
                    this.divider.setBounds(left, start, left + dividerWidth, bottom);
                    this.divider.draw(c);
                }
            }

        }
    }

    /**
     * Implemented by a ViewHolder to decide per item whether a divider is drawn and space is
     * reserved for it.
     */
    public interface DividerFilter {
        boolean isDividerEnabled();
    }
}
