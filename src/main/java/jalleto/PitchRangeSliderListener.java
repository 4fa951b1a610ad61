/*
 * Forwards each RangeSlider value change to FreqRangeEditDialog.onSliderChanged, along with the
 * dialog, slider, two PitchEditView fields and sync callback captured at construction. The
 * dialog's own handler is private, so this class reaches it through that static bridge.
 */
package jalleto;

import jp.branotix.nobapp.soundanalyzer.view.PitchEditView;

public final class PitchRangeSliderListener
        implements com.google.android.material.slider.RangeSlider.OnChangeListener {

    public final FreqRangeEditDialog dialog;
    public final PitchEditView leftView, rightView;
    public final com.google.android.material.slider.RangeSlider slider;
    public final Runnable onChange;

    public PitchRangeSliderListener(
            FreqRangeEditDialog dialog,
            com.google.android.material.slider.RangeSlider slider,
            PitchEditView leftView, PitchEditView rightView,
            Runnable onChange) {

        this.dialog = dialog;
        this.slider = slider;
        this.leftView = leftView;
        this.rightView = rightView;
        this.onChange = onChange;
    }

    @Override
    public final void onValueChange(com.google.android.material.slider.RangeSlider slider,
                        float value, boolean fromUser) {
        // Passes the captured slider, from which the dialog reads both thumb values, together with
        // the event's own slider, value and fromUser flag.
        FreqRangeEditDialog.onSliderChanged(dialog, this.slider,
                leftView, rightView, onChange,
                slider, value, fromUser);
    }
}
