/*
 * Lays out children in a line like LinearLayoutCompat and lets ResizerView children act as
 * draggable dividers between them. A resizer's drag reaches resizeBy, which reads the current
 * pixel size of each visible non-resizer child and moves space across the dragged resizer within
 * each child's minimum and maximum. It then writes the result back as a fixed size for children
 * with a positive layout size, or as a proportional weight for the rest. Before each measure pass,
 * updateDividers hides resizers with no visible child since the previous resizer, and the last
 * shown one when no visible child follows it.
 */
package jp.branotix.nobapp.soundanalyzer.view.resizeable;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.LinearLayoutCompat;

import jp.branotix.nobapp.soundanalyzer.StyleableAttrs;

public class ResizeableLinearLayout extends LinearLayoutCompat {
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * Fallback minimum of 24dp converted to pixels and rounded up; at density 2.75 it is 66.
     */
    private final int minChildSize = (int) Math.ceil(24.f * density);

    /**
     * Adds an optional maximum size along the layout's axis; a value of 0 or less means no limit,
     * as getMaxSize reads it.
     */
    public static class ResizeableLayoutParams extends LayoutParams {
        int maxSize;

        public ResizeableLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray typedArray = c.obtainStyledAttributes(attrs, StyleableAttrs.ResizeableLinearLayout_Layout);
            // Reads the first attribute of the styleable as a pixel dimension, defaulting to 0 (no
            // maximum) when unset.
            maxSize = typedArray.getDimensionPixelSize(0, 0);
            typedArray.recycle();
        }

        /**
         * maxSize stays 0 here, so params built from another LayoutParams have no maximum.
         */
        public ResizeableLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public ResizeableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sums how far the children from startIndex onward, stepping by increment (+1 or -1), can
     * still grow, skipping resizers and gone children; startIndex is normally the resizer itself,
     * which the first step skips. A child without a maximum makes the whole result
     * Integer.MAX_VALUE, which is passed through instead of added so the sum cannot overflow.
     * Example: maxima 300 and 200 with current sizes 250 and 120 give 50 + 80 = 130.
     */
    private int getGrowableSpace (final int startIndex, int increment) {
        if (startIndex < 0 || getChildCount() <= startIndex)
            return 0;
        if (isResizer(startIndex) || isGone(startIndex))
            return getGrowableSpace(startIndex + increment, increment);

        if (isGone(startIndex))
            return 0;
        final int maxSize = getMaxSizeAt(startIndex);
        if (maxSize == Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        final int rest = getGrowableSpace(startIndex + increment, increment);
        if (rest == Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        return (maxSize - getCurrentSizeAt(startIndex)) + rest;
    }

    /**
     * Same walk as getGrowableSpace but sums current size minus minimum, which has no unlimited
     * case. Example: sizes 100 and 60 with minima 24 and 40 give 76 + 20 = 96.
     */
    private int getShrinkableSpace (final int startIndex, int increment) {
        if (startIndex < 0 || getChildCount() <= startIndex)
            return 0;
        if (isResizer(startIndex) || isGone(startIndex))
            return getShrinkableSpace(startIndex + increment, increment);

        final int minSize = getMinSizeAt(startIndex);
        final int rest = getShrinkableSpace(startIndex + increment, increment);
        return (getCurrentSizeAt(startIndex) - minSize) + rest;
    }

    private int getLayoutSizeAt (int index) {
        return getLayoutSize(getChildAt(index));
    }

    private int getCurrentSize (View view) {
        return isVertical() ? view.getHeight() : view.getWidth();
    }

    private int getCurrentSizeAt (int index) {
        return getCurrentSize(getChildAt(index));
    }

    private float getWeightAt (int index) {
        return getWeight(getChildAt(index));
    }

    private ResizeableLayoutParams getResizeableParams (View view) {
        return (ResizeableLayoutParams) view.getLayoutParams();
    }

    private int getMaxSizeAt (int index) {
        if (isResizer(index))
            return 0;
        return getMaxSize(getChildAt(index));
    }

    private int getMaxSize (View view) {
        int maxSize = getResizeableParams(view).maxSize;
        return maxSize <= 0 ? Integer.MAX_VALUE : maxSize;
    }

    /**
     * Uses the child's own minimum, or, when that is 0, minChildSize capped by the child's maximum
     * so the fallback never exceeds the maximum.
     */
    private int getMinSizeAt (int index) {
        if (isResizer(index))
            return 0;

        View child = getChildAt(index);
        int minSize = getMinSize(child);
        return minSize == 0 ? Math.min(minChildSize, getMaxSize(child)) : minSize;
    }

    /**
     * Groups are measured with unspecified specs, so the result is the size their content asks for
     * along the axis; this calls measure on the child and replaces its measured size. Other views
     * give their minimum width or height.
     */
    private int getMinSize (View view) {
        if (view instanceof ViewGroup) {
            view.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return isVertical() ? view.getMeasuredHeight() : view.getMeasuredWidth();
        } else {
            return isVertical() ? view.getMinimumHeight() : view.getMinimumWidth();
        }
    }

    /**
     * Indices outside the child range count as gone.
     */
    private boolean isGone (int index) {
        return !(0 <= index && index < getChildCount()) || getChildAt(index).getVisibility() == View.GONE;
    }

    private boolean isResizer (int index) {
        return getChildAt(index) instanceof ResizerView;
    }

    /**
     * Only a positive value is a fixed pixel size; 0, MATCH_PARENT and WRAP_CONTENT all fail the
     * test, so resizeBy treats such children as weighted.
     */
    private boolean hasLayoutSize(int index) {
        return getLayoutSizeAt(index) > 0;
    }

    /**
     * Values at or below minSize become minSize, others are capped at maxSize; e.g. (10, 24, 300)
     * gives 24 and (350, 24, 300) gives 300.
     */
    private int clampSize (int size, int minSize, int maxSize) {
        return size > minSize ? Math.min(size, maxSize) : minSize;
    }

    private void setFixedSizeAt (int index, int size) {
        setFixedSize(getChildAt(index), size);
    }

    private void setWeightAt (int index, float weight) {
        setWeight(getChildAt(index), weight);
    }

    /**
     * Applies a signed size change to the sizes array from startIndex, stepping by increment and
     * skipping -1 entries. Each child takes as much as its clamped range allows and passes the
     * remainder to the next; whatever is left past the array end is dropped. Example: sizes [100,
     * -1, 50], start 1, increment -1, size -90: index 1 is skipped, index 0 becomes clamp(10, 24,
     * max) = 24, taking -76, and the remaining -14 is dropped at index -1.
     */
    private void distribute (int[] sizes, int startIndex, int increment, int size) {
        if (size == 0)
            return;
        if (startIndex < 0 || sizes.length <= startIndex)
            return;
        if (sizes[startIndex] < 0) {
            distribute(sizes, startIndex + increment, increment, size);
        } else {
            int oldSize = sizes[startIndex];
            sizes[startIndex] = clampSize(sizes[startIndex] + size, getMinSizeAt(startIndex), getMaxSizeAt(startIndex));
            size -= sizes[startIndex] - oldSize;
            distribute(sizes, startIndex + increment, increment, size);
        }
    }

    /**
     * Walks the children recursively. beforeVisible records whether a visible non-resizer child
     * was seen since the previous resizer, and lastResizer is the index of the last resizer that
     * was shown. A resizer is shown only after such a child, and at the end the last shown resizer
     * is hidden when no visible child follows it.
     */
    private void updateDividers (int startIndex, boolean beforeVisible, int lastResizer) {
        if (startIndex < getChildCount()) {
            final View child = getChildAt(startIndex);
            if (isResizer(startIndex)) {
                child.setVisibility(beforeVisible ? View.VISIBLE : View.GONE);
                // Only a shown resizer becomes the new lastResizer, so the final check never
                // targets one that is already hidden.
                updateDividers(startIndex + 1, false,
                        beforeVisible ? startIndex : lastResizer);
            } else {
                updateDividers(startIndex + 1,
                        beforeVisible ||
                                (child.getVisibility() != View.GONE),
                        lastResizer);
            }
        } else {
            if (!beforeVisible && lastResizer >= 0)
                getChildAt(lastResizer).setVisibility(View.GONE);
        }
    }

    public int getLayoutSize(View view) {
        LayoutParams params = getResizeableParams(view);
        return isVertical() ? params.height : params.width;
    }

    public float getWeight (View view) {
        return getResizeableParams(view).weight;
    }

    protected boolean isVertical () {
        return getOrientation() == VERTICAL;
    }

    /**
     * Moves the boundary at resizerView by the drag offset along the layout axis. A negative delta
     * shrinks the children before the resizer and grows those after it; a positive delta does the
     * opposite. The amount is clipped to the smaller of what the shrinking side can give and what
     * the growing side can take. Example: delta -90, with 76 shrinkable before and unlimited
     * growth after, moves 76 pixels.
     */
    protected void resizeBy(ResizerView resizerView, float deltaX, float deltaY) {
        // Rounded to whole pixels, so an offset under half a pixel does nothing.
        final int delta = Math.round(isVertical() ? deltaY : deltaX);
        if (delta == 0)
            return;


        final int childCount = getChildCount();
        final int[] sizes = new int[childCount];
        final int sign = delta < 0 ? -1 : 1;

        for (int i = 0; i < childCount; ++i) {
            // -1 indicates this component does not resizable.
            sizes[i] = isGone(i) || isResizer(i) ? -1 : getCurrentSizeAt(i);
        }

        // The resizer's own entry is -1, so each distribute starts at the nearest child on its
        // side.
        final int sourceIndex = indexOfChild(resizerView);

        if (sign < 0) {
            int shrink = getShrinkableSpace(sourceIndex, -1);
            int growth = getGrowableSpace(sourceIndex, 1);
            // Clipped by min and max sizes
            int adjustedDelta = Math.min(Math.abs(delta), Math.min(shrink, growth));
            distribute(sizes, sourceIndex, -1, -adjustedDelta);
            distribute(sizes, sourceIndex, 1, adjustedDelta);
        } else {
            int growth = getGrowableSpace(sourceIndex, -1);
            int shrink = getShrinkableSpace(sourceIndex, 1);
            // Clipped by min and max sizes
            int adjustedDelta = Math.min(Math.abs(delta), Math.min(shrink, growth));
            distribute(sizes, sourceIndex, -1, adjustedDelta);
            distribute(sizes, sourceIndex, 1, -adjustedDelta);
        }

        // Children with a positive layout size keep a fixed pixel size; the rest get weights
        // proportional to their new pixel sizes, keeping their summed weight.
        int totalSize = 0;
        float totalWeight = 0.f;
        for (int i = 0; i < childCount; ++i) {
            if (sizes[i] >= 0) {
                if (hasLayoutSize(i)) {
                    setFixedSizeAt(i, sizes[i]);
                } else {
                    totalSize += sizes[i];
                    totalWeight += getWeightAt(i);
                }
            }
        }

        // Children that had no weight at all share a total weight of 1 instead of 0, which would
        // collapse them.
        if (totalWeight == 0.f)
            totalWeight = 1.f;
        // Example: weights 1 and 1 with new sizes 300 and 100 give totalWeight 2, totalSize 400,
        // and weights 1.5 and 0.5.
        for (int i = 0; i < childCount; ++i) {
            if (sizes[i] >= 0 && !hasLayoutSize(i))
                setWeightAt(i, totalWeight * sizes[i] / totalSize);
        }
    }

    /**
     * Sets a pixel size along the axis and clears the weight so the size is used as is; resizers
     * are left untouched. setLayoutParams requests a new layout.
     */
    public void setFixedSize(View view, int size) {
        if (view instanceof ResizerView)
            return;

        final LayoutParams params = getResizeableParams(view);
        if (isVertical()) {
            params.height = size;
        } else {
            params.width = size;
        }

        params.weight = 0.f;
        view.setLayoutParams(params);
    }

    /**
     * Setting the axis size to 0 makes the layout share space between such children by weight
     * alone.
     */
    public void setWeight(View view, float weight) {
        final LayoutParams params = getResizeableParams(view);
        params.weight = weight;

        if (isVertical()) {
            params.height = 0;
        } else {
            params.width = 0;
        }

        view.setLayoutParams(params);
    }

    /**
     * All three overrides give every child ResizeableLayoutParams, which getResizeableParams
     * relies on when it casts.
     */
    @Override
    protected LinearLayoutCompat.LayoutParams generateDefaultLayoutParams() {
        return new ResizeableLayoutParams(super.generateDefaultLayoutParams());
    }

    @Override
    public LinearLayoutCompat.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ResizeableLayoutParams(getContext(), attrs);
    }

    @Override
    protected LinearLayoutCompat.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ResizeableLayoutParams(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Divider visibility is settled before measuring, so hidden resizers take no space in this
        // pass.
        updateDividers(0, false, -1);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
