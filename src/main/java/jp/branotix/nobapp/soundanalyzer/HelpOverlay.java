/*
 * Shows a full-size help layer over a given parent, with text tips beside target views and arrows
 * pointing at them. create builds the overlay, adds it to the parent hidden (GONE) and keeps only
 * a weak reference; addTip, addTipWithOffset and anchorTo fill it before show fades it in.
 * OverlayLayout places each tip next to its target when its own bounds change, and a single
 * ArrowView above the tips draws one arrow per tip; anchored views are positioned by global layout
 * listeners instead. A static current field allows one shown overlay at a time: show hides the
 * previous one at once, and hide fades out, removes the overlay and its listeners, and calls the
 * Listener.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HelpOverlay
{
    // 外部公開 API
    enum Placement {
        /**
         * The two arguments only feed the flags: Top(-1, 0) has offsetX −1, so isVertical is true
         * and isHorizontal false; Left(0, -1) is the reverse; Center sets neither.
         */
        Top(-1, 0),
        Left(0, -1),
        Right(0, 1),
        Bottom(1, 0),
        Center(0, 0),;

        final boolean isHorizontal;
        final boolean isVertical;
        final int     offsetX;
        final int     offsetY;

        Placement(int offsetX, int offsetY)
        {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            // drawArrow reads these flags to pick which tip offset also moves the arrow: Top and
            // Bottom take offsetX, Left and Right take offsetY.
            this.isHorizontal = 0 != offsetY;
            this.isVertical = 0 != offsetX;
        }
    }

    interface Listener {
        /**
         * Called from show right after the fade-in starts, with the targets of tips whose views
         * are still reachable; targets skipped as invisible never became tips and are not
         * included.
         */
        void onShown(List<View> targetViews);

        /**
         * Called at the end of the non-animated part of hide, after the overlay has left its
         * parent.
         */
        void onHidden();
    }

    /**
     * Adds the overlay to parent right away, hidden; nothing is visible until show.
     */
    public static HelpOverlay create(Context context, ViewGroup parent)
    {
        return new HelpOverlay(context, parent);
    }

    public HelpOverlay addTip(View target, Placement placement, @StringRes int textId)
    {
        return addTipWithOffset(target, placement, 0, 0, textId);
    }

    /**
     * offsetX and offsetY are pixels added to the computed tip position before it is clamped into
     * the overlay. Returns this for chaining and does nothing once the overlay has been collected.
     */
    public HelpOverlay addTipWithOffset(View target, Placement placement, int offsetX, int offsetY,
            @StringRes int textId)
    {
        OverlayLayout overlay = getOverlay();
        if (overlay != null) {
            overlay.addTip(target, placement, offsetX, offsetY, textId);
        }

        return this;
    }

    /**
     * xScale and yScale choose the spot inside the free area: 0 puts the view at the left or top
     * edge, 1 at the right or bottom edge, 0.5 in the middle; see positionTip.
     */
    public HelpOverlay anchorTo(View view, float xScale, float yScale, int offsetX, int offsetY)
    {
        return anchorToWithDismiss(view, xScale, yScale, offsetX, offsetY, false);
    }

    public HelpOverlay anchorToWithDismiss(View view, float xScale, float yScale,
            int offsetX, int offsetY, boolean dismiss)
    {
        final OverlayLayout overlay = getOverlay();
        if (overlay != null) {
            // The listener runs on every layout pass until hide removes it; positionTip changes
            // the view's layout params only when its position changes.
            final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                    () -> positionTip(overlay, view, xScale, offsetX, yScale, offsetY);
            view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            layoutListeners.add(layoutListener);
            // addView needs view to have no parent yet; the view starts with the overlay's default
            // params until positionTip gives it a place.
            overlay.addView(view);

            // With dismiss, taps on the overlay background no longer close it; only a tap on this
            // view does, through onTargetClick.
            if (dismiss) {
                overlay.setOnClickListener(null);
                view.setOnClickListener(this::onTargetClick);
            }
        }

        return this;
    }

    /**
     * With animation the overlay fades to alpha 0 over 300 ms, and the end callback then runs this
     * method again without animation to do the removal.
     */
    public void hide(boolean animation)
    {
        final OverlayLayout overlay = getOverlay();
        if (overlay == null) {
            return;
        }

        if (animation) {
            final int ANIMATION_MSECS = 300;
            ViewCompat.animate(overlay)
                    .setDuration(ANIMATION_MSECS)
                    .alpha(0.0f)
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationEnd(View view)
                        {
                            hide(false);
                        }

                        @Override
                        public void onAnimationStart(View view)
                        {
                            // do nothing
                        }

                        @Override
                        public void onAnimationCancel(View view)
                        {
                            // do nothing
                        }
                    }).start();
        } else {
            // Clears current only if it is still this overlay, so a fade-out ending late does not
            // unset a newer overlay shown meanwhile.
            clearCurrent(this);

            final ViewGroup parent = getOverlayParent();
            if (parent != null) {
                // The anchored views' listeners sit in the window's observer, which the parent
                // still shares.
                for (ViewTreeObserver.OnGlobalLayoutListener layoutListener : layoutListeners) {
                    parent.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
                parent.removeView(overlay);
            }

            if (listener != null) {
                listener.onHidden();
            }
        }
    }

    public synchronized static void dismissCurrentImmediately()
    {
        dismissCurrent(false);
    }

    /**
     * Synchronized on the class, like setCurrent and clearCurrent, which share the static current
     * field.
     */
    public synchronized static void dismissCurrent(boolean animation)
    {
        if (current != null) {
            current.hide(animation);
        }
    }

    public void show(Listener listener)
    {
        // Any other shown overlay is hidden at once, without animation, before this one becomes
        // current.
        setCurrent(this);

        final OverlayLayout overlay = getOverlay();
        if (overlay == null) {
            return;
        }

        this.listener = listener;

        // Starting from alpha 0 while VISIBLE makes the 300 ms animation a fade-in from fully
        // transparent.
        overlay.setAlpha(0.0f);
        overlay.setVisibility(View.VISIBLE);

        final int ANIMATION_MSECS = 300;
        // setListener(null) drops a listener left on the view's animator by an earlier hide(true),
        // which would otherwise call hide(false) when this fade-in ends.
        ViewCompat.animate(overlay)
                .setDuration(ANIMATION_MSECS)
                .alpha(1.0f)
                .setListener(null)
                .start();

        if (listener != null) {
            // onShown runs immediately, while the fade-in is still going.
            listener.onShown(overlay.getTargetViews());
        }
    }

    /**
     * True only if the view and every View ancestor are VISIBLE with non-zero alpha; the walk
     * stops at the first parent that is not a View, such as the window root. A target inside a
     * GONE container, or faded to alpha 0, fails.
     */
    private static boolean isVisibleInHierarchy(View view)
    {
        if ((view == null) || view.getVisibility() != View.VISIBLE || view.getAlpha() == 0.0f) {
            return false;
        }

        final ViewParent parent = view.getParent();
        return !(parent instanceof View) || isVisibleInHierarchy((View) parent);
    }

    /**
     * The free area is the overlay minus its padding, the same origin FrameLayout uses for
     * margins. Example: an overlay 1000 px wide with 10 px padding gives 980; a 200 px tip with
     * xScale 0.5 and xOffset 0 gets round(780 × 0.5) = 390, then is clamped to 0..780.
     */
    private static void positionTip(OverlayLayout overlay, View tip, float xScale, int xOffset,
            float yScale, int yOffset)
    {
        final int overlayWidth =
                overlay.getWidth() - overlay.getPaddingLeft() - overlay.getPaddingRight();
        final int overlayHeight =
                overlay.getHeight() - overlay.getPaddingTop() - overlay.getPaddingBottom();

        final int newLeft = Math.round((overlayWidth - tip.getWidth()) * xScale) + xOffset;
        final int newTop = Math.round((overlayHeight - tip.getHeight()) * yScale) + yOffset;

        // If the tip is larger than the area, the upper bound is negative and wins, so the tip
        // starts left of or above the padding edge.
        final int left = Math.min(Math.max(newLeft, 0), overlayWidth - tip.getWidth());
        final int top = Math.min(Math.max(newTop, 0), overlayHeight - tip.getHeight());
        if (isPlacedAt(tip, left, top)) return;

        @SuppressLint("RtlHardcoded") final FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.LEFT | Gravity.TOP);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        tip.setLayoutParams(layoutParams);
    }

    /**
     * Setting the same position again would ask for another layout, and so for another call of
     * the code that places the tip, without end. A tip still holding the params it was added
     * with (which fill the overlay) is not placed yet.
     */
    private static boolean isPlacedAt(View tip, int left, int top)
    {
        final ViewGroup.LayoutParams params = tip.getLayoutParams();
        return params instanceof FrameLayout.LayoutParams
                && params.width == FrameLayout.LayoutParams.WRAP_CONTENT
                && params.height == FrameLayout.LayoutParams.WRAP_CONTENT
                && ((FrameLayout.LayoutParams) params).leftMargin == left
                && ((FrameLayout.LayoutParams) params).topMargin == top;
    }

    private void onTargetClick(View view)
    {
        hide(true);
    }

    private void onOverlayClick(OverlayLayout overlay, View view)
    {
        // Removing the listener first keeps further taps during the 300 ms fade from starting hide
        // again.
        overlay.setOnClickListener(null);
        hide(true);
    }

    private HelpOverlay(Context context, ViewGroup parent)
    {
        // Only a weak reference is kept; the parent holds the overlay strongly while it is
        // attached.
        final OverlayLayout overlay = buildOverlay(context, parent);
        overlayRef = new WeakReference<>(overlay);
    }

    private OverlayLayout buildOverlay(Context context, ViewGroup parent)
    {
        final OverlayLayout overlay = new OverlayLayout(context);

        // 10 px on every side; tip and anchor positions are computed inside this padding.
        overlay.setPadding(10, 10, 10, 10);
        overlay.setVisibility(View.GONE);   // このフラグは最初から GONE にすること
        overlay.setBackgroundColor(ContextCompat.getColor(context, R.color.help_background));
        // Added before its params are changed, so getLayoutParams below returns the params the
        // parent generated.
        parent.addView(overlay);

        ViewGroup.LayoutParams layoutParams = overlay.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        overlay.setLayoutParams(layoutParams);

        // The click listener makes the overlay take taps that would otherwise reach views
        // underneath, and a tap anywhere on it dismisses it.
        overlay.setOnClickListener(view -> onOverlayClick(overlay, view));

        return overlay;
    }

    private OverlayLayout getOverlay()
    {
        return overlayRef.get();
    }

    private ViewGroup getOverlayParent()
    {
        View overlay = getOverlay();
        if (null != overlay) {
            ViewParent overlayParent = overlay.getParent();
            if (overlayParent instanceof ViewGroup) {
                return (ViewGroup) overlayParent;
            }
        }
        return null;
    }

    /**
     * hide(false) on the previous overlay runs its clearCurrent, which sets current to null before
     * this assignment.
     */
    private synchronized static void setCurrent(HelpOverlay overlay)
    {
        if (current != null) {
            current.hide(false);
        }

        current = overlay;
    }

    private synchronized static void clearCurrent(HelpOverlay overlay)
    {
        if (current == overlay) {
            current = null;
        }
    }

    /**
     * Uses offsetInWindow as scratch for both lookups and leaves the child's position relative to
     * ancestor in it. Example: child at (120, 300) in the window and ancestor at (0, 80) give
     * (120, 220).
     */
    static void computeOffset(View child, View ancestor, int[] offsetInWindow)
    {
        child.getLocationInWindow(offsetInWindow);
        int childLeft = offsetInWindow[0];
        int childTop = offsetInWindow[1];

        ancestor.getLocationInWindow(offsetInWindow);
        int parentLeft = offsetInWindow[0];
        int parentTop = offsetInWindow[1];

        offsetInWindow[0] = childLeft - parentLeft;
        offsetInWindow[1] = childTop - parentTop;
    }

    //=============================================================================================
    // tip と矢印を重ねて表示するレイアウト
    //=============================================================================================
    private static class OverlayLayout
            extends FrameLayout
    {
        /**
         * The arrow view is the first child; tips are later inserted before it.
         */
        public OverlayLayout(Context context)
        {
            super(context);
            setupArrow(context);
        }

        public void addTip(View target, Placement placement, int offsetX, int offsetY, int textId)
        {
            // Visibility is checked only here; a target hidden later keeps its tip.
            if (!isVisibleInHierarchy(target)) {
                // 見えていない View には tip を付けない
                return;
            }

            final TextView tipView = createTipView(textId);

            final TipTarget tipTarget = new TipTarget(target, placement, offsetX, offsetY, tipView);
            tipViews.add(tipTarget);
            arrowView.addArrow(tipTarget);
        }

        /**
         * Collected targets are left out, so the list can be shorter than the number of tips.
         */
        public List<View> getTargetViews()
        {
            List<View> views = new ArrayList<>();
            for (TipTarget tipTarget : tipViews) {
                View target = tipTarget.getTarget();
                if (target != null) {
                    views.add(target);
                }
            }
            return views;
        }

        // open 定義が親の onLayout() からの指定
        //--------------------------------------------------------------------------------------------
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            // Tips are placed after super.onLayout so their sizes from this pass are available.
            super.onLayout(changed, left, top, right, bottom);

            // changed is true only when the overlay's own bounds move, such as the first layout
            // after show makes it VISIBLE; a re-layout caused by setting a tip's params leaves the
            // overlay's bounds alone and passes false.
            if (changed) {
                for (TipTarget tipTarget : tipViews) {
                    layoutTip(tipTarget);
                }
            }

            // Anchored views are appended after the arrow view by addView, so this moves the arrow
            // view to the end of the child list, where it is drawn above them and the tips.
            arrowView.bringToFront();
        }

        private void layoutTip(TipTarget tipTarget)
        {
            final View target = tipTarget.getTarget();
            final View tip = tipTarget.tipView;
            // A collected target hides its tip; drawArrow skips its arrow.
            if (target == null) {
                tip.setVisibility(View.GONE);
                return;
            }

            final int[] targetPosition = {0, 0};
            computeOffset(target, this, targetPosition);

            // Subtracting the padding puts the target in the same frame as the tip's margins,
            // which FrameLayout measures from the padding edge.
            final int targetLeft = targetPosition[0] - getPaddingLeft();
            final int targetTop = targetPosition[1] - getPaddingTop();
            final int targetRight = targetLeft + target.getWidth();
            final int targetBottom =  targetTop + target.getHeight();
            final int tipWidth = tip.getWidth();
            final int tipHeight = tip.getHeight();
            final int layoutWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            final int layoutHeight = getHeight() - getPaddingTop() - getPaddingBottom();

            int left, top;

            // Left puts the tip's right edge on the target's left edge, Right puts its left edge
            // on the target's right edge, and the rest center it. Example: a target from 100 to
            // 300 and an 80 px tip give round((400 − 80) / 2) = 160.
            switch (tipTarget.placement) {
            case Left:
                left = targetLeft - tipWidth;
                break;

            case Right:
                left = targetRight;
                break;

            case Top:
            case Center:
            case Bottom:
            default:
                left = Math.round((targetLeft + targetRight - tipWidth) / 2.0f);
                break;
            }
            left += tipTarget.offsetX;

            // Clamped to 0..layoutWidth − tipWidth after the offset, so offsetX cannot push the
            // tip out of the overlay unless the tip is wider than it.
            left = Math.min(Math.max(left, 0), layoutWidth - tipWidth);

            // Same pattern vertically: Top above the target, Bottom below it, the rest centered on
            // it.
            switch (tipTarget.placement) {
            case Top:
                top = targetTop - tipHeight;
                break;

            case Bottom:
                top = targetBottom;
                break;

            case Left:
            case Center:
            case Right:
            default:
                top = Math.round((targetTop + targetBottom - tipHeight) / 2.0f);
                break;
            }
            top += tipTarget.offsetY;

            top = Math.min(Math.max(top, 0), layoutHeight - tipHeight);
            if (isPlacedAt(tip, left, top)) return;

            @SuppressLint("RtlHardcoded") final FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT | Gravity.TOP);
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;

            tip.setLayoutParams(layoutParams);
        }

        private TextView createTipView(int textId)
        {
            final ContextThemeWrapper wrapper =
                    new ContextThemeWrapper(getContext(), R.style.AnalyzerHelpTip);
            final AppCompatTextView tipView = new AppCompatTextView(wrapper);
            LayoutParams layoutParams =
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tipView.setLayoutParams(layoutParams);
            tipView.setText(textId);

            // Inserted at index tipViews.size(), after earlier tips and before the arrow view;
            // this tip is not in tipViews yet, so the first tip goes to index 0.
            addView(tipView, tipViews.size());

            return tipView;
        }

        private void setupArrow(Context context)
        {
            setWillNotDraw(false);
            // Added with FrameLayout's default params, which fill the parent, so the arrow view
            // covers the overlay's content area.
            arrowView = new ArrowView(context, null, 0);

            addView(arrowView);
        }

        private ArrowView arrowView;
        /**
         * Tips in the order added; onLayout places them and getTargetViews reads their targets.
         */
        private final List<TipTarget> tipViews = new ArrayList<>();
    }

    /**
     * One tip: its weakly held target, placement, extra offsets and the TextView shown for it, so
     * the overlay does not keep the target alive.
     */
    private static class TipTarget
    {
        TipTarget(View target, Placement placement, int offsetX, int offsetY, View tipView)
        {
            targetRef = new WeakReference<>(target);
            this.placement = placement;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.tipView = tipView;
        }

        public View getTarget()
        {
            return targetRef.get();
        }

        final WeakReference<View> targetRef;
        final int                 offsetX;
        final int                 offsetY;
        final Placement placement;
        final View tipView;
    }

    private static class ArrowView
            extends View
    {
        public ArrowView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        /**
         * TipTarget does not override equals, so the check is by identity; each addTip passes a
         * new object.
         */
        public void addArrow(TipTarget target)
        {
            synchronized (arrows) {
                if (!arrows.contains(target)) {
                    arrows.add(target);
                }
            }
        }

        // open 定義が親の onDraw() からの指定
        //--------------------------------------------------------------------------------------------
        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            // Locked on arrows, the same lock addArrow uses.
            synchronized (arrows) {
                for (TipTarget arrow : arrows) {
                    drawArrow(arrow, canvas);
                }
            }
        }

        private void drawArrow(TipTarget tipTarget, Canvas canvas)
        {
            if (tipTarget.placement == Placement.Center) {
                return;
            }

            View target = tipTarget.getTarget();

            if (target == null) {
                return;
            }

            // Used as raw pixels, not scaled by screen density.
            final int ARROW_SIZE_PIX = 35;
            final float ARROW_BOTTOM_PIX = 3.5f;
            final float ARROW_HEAD_PIX = 45.5f;
            final float ARROW_SPREAD_PIX = 15.75f;

            // The arrow view fills the content area, so this offset is already in drawing
            // coordinates and no padding is subtracted.
            computeOffset(target, this, location);
            final int targetLeft = location[0];
            final int targetTop = location[1];

            int startX, startY;

            // The start point sits 35 px inside the target edge facing the tip; for Right with
            // target left 100 and width 200 it is x = 265, at the target's vertical center.
            switch (tipTarget.placement) {
            case Left:
                startX = targetLeft + ARROW_SIZE_PIX;
                break;

            case Right:
                startX = targetLeft + target.getWidth() - ARROW_SIZE_PIX;
                break;

            case Top:
            case Bottom:
            case Center:
            default:
                startX = targetLeft + target.getWidth() / 2;
                break;
            }
            // The arrow follows the tip's shift along the edge: Top and Bottom tips shifted by
            // offsetX move it sideways, Left and Right tips shifted by offsetY move it up or down.
            if (tipTarget.placement.isVertical) {
                startX += tipTarget.offsetX;
            }

            switch (tipTarget.placement) {
            case Top:
                startY = targetTop + ARROW_SIZE_PIX;
                break;

            case Bottom:
                startY = targetTop + target.getHeight() - ARROW_SIZE_PIX;
                break;

            case Left:
            case Right:
            case Center:
            default:
                startY = targetTop + target.getHeight() / 2;
                break;
            }
            if (tipTarget.placement.isHorizontal) {
                startY += tipTarget.offsetY;
            }

            // Triangle at the origin: apex at (3.5, 0), base at x = 45.5 spanning ±15.75, so at
            // rotation 0 it points toward −x and extends to the right.
            arrowPath.reset();
            arrowPath.moveTo(ARROW_BOTTOM_PIX, 0);
            arrowPath.lineTo(ARROW_HEAD_PIX, -ARROW_SPREAD_PIX);
            arrowPath.lineTo(ARROW_HEAD_PIX, ARROW_SPREAD_PIX);
            arrowPath.close();

            float rotation;
            // Turns the triangle so its base faces the tip: 0 for Right, 180 for Left, 270 for Top
            // (up, since canvas y grows downward), 90 for Bottom.
            switch (tipTarget.placement) {
            case Left:
                rotation = 180.0f;
                break;

            case Top:
                rotation = 270.0f;
                break;

            case Bottom:
                rotation = 90.0f;
                break;

            case Right:
            default:
                rotation = 0.0f;
                break;
            }

            // Rotation is set first and the translation appended, so the shape turns about the
            // origin and then moves to the start point; for the Right example the apex lands at x
            // 268.5 and the base at 310.5.
            matrix.reset();
            matrix.setRotate(rotation);
            matrix.postTranslate(startX, startY);
            arrowPath.transform(matrix);

            // The Paint and Path are reset for each arrow, so one instance of each serves every
            // arrow in a draw pass.
            fillPaint.reset();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.rgb(180, 40, 50));
            canvas.drawPath(arrowPath, fillPaint);
        }

        private final List<TipTarget> arrows = new ArrayList<>();
        private final Paint         fillPaint  = new Paint();
        private final Path          arrowPath  = new Path();
        private final Matrix        matrix     = new Matrix();
        /**
         * Scratch array for computeOffset, reused on every draw.
         */
        private final int[]         location   = new int[2];
    }

    /**
     * Held weakly, so this object does not keep the view tree alive, except through the layout
     * listeners of anchored views. If the overlay is collected, every method on this object does
     * nothing.
     */
    private final WeakReference<OverlayLayout> overlayRef;
    /**
     * Set by show and called from hide.
     */
    private Listener listener = null;
    /**
     * Global layout listeners added by anchorToWithDismiss; hide removes each one through the
     * parent's observer.
     */
    private final List<ViewTreeObserver.OnGlobalLayoutListener> layoutListeners = new ArrayList<>();

    /**
     * The overlay last passed to show, or null once it hides; read and written only in
     * synchronized static methods.
     */
    private static HelpOverlay current = null;
}
