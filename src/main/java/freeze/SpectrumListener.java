package freeze;

import android.graphics.Rect;

/**
 * A pane of the analyzer whose drawing can be held still for a while, so that a screenshot
 * captures the frame that is on screen.
 */
public interface SpectrumListener {
    /**
     * Keeps the pane's current picture for the given time; new data is still taken in. A
     * non-positive time leaves any current hold unchanged.
     */
    void freezeFor(long ms);

    /**
     * Sets rect to the part of the pane that holds the drawn data and returns true, or returns
     * false when the pane has no such part.
     */
    boolean getFreezeBounds(Rect rect);
}
