package jp.branotix.nobapp.soundanalyzer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import freeze.SpectrumListener;
import jp.branotix.nobapp.soundanalyzer.view.resizeable.ResizeableLinearLayout;

/**
 * Draws the visible analyzer panes of the resizer layout and the frequency range label into one
 * bitmap of the layout's size.
 */
class ScreenshotRenderer {
    private final ResizeableLinearLayout layout;
    private final TextView rangeLabel;

    ScreenshotRenderer(Context context, ResizeableLinearLayout layout, TextView rangeLabel) {
        this.layout = layout;
        this.rangeLabel = rangeLabel;
    }

    /**
     * @param background the colour under the panes
     * @param running    whether the panes are being fed; they are then held for holdMillis so
     *                   that the image is the frame on screen
     */
    Bitmap render(int background, boolean running, long holdMillis) {
        List<View> panes = new ArrayList<>();
        collectPanes(layout, panes);
        if (running) {
            for (View pane : panes) ((SpectrumListener) pane).freezeFor(holdMillis);
        }
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        for (View pane : panes) drawAt(canvas, pane);
        if (rangeLabel.getVisibility() == View.VISIBLE) drawAt(canvas, rangeLabel);
        return bitmap;
    }

    private static void collectPanes(ViewGroup group, List<View> panes) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (child instanceof SpectrumListener) panes.add(child);
            else if (child instanceof ViewGroup) collectPanes((ViewGroup) child, panes);
        }
    }

    private void drawAt(Canvas canvas, View view) {
        int[] offset = new int[2];
        HelpOverlay.computeOffset(view, layout, offset);
        canvas.save();
        canvas.translate(offset[0], offset[1]);
        view.draw(canvas);
        canvas.restore();
    }
}
