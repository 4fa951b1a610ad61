/*
 * Edits a lower and upper frequency with two PitchEditView fields and a two-thumb RangeSlider that
 * are kept in step. onCreateDialog picks a Scale from the arguments: musical first, otherwise
 * linear, otherwise logarithmic. That Scale converts frequencies to slider positions and back.
 * Slider drags arrive through PitchRangeSliderListener and applySliderValues, and field edits
 * arrive through onPitchEdited. Both paths then run syncViews, so neither field can come within
 * the scale's minimum separation of the other. OK sends the field values, and cancel sends the
 * original left and right arguments, to the host activity as a RangeChangeListener.
 */
package jalleto;

import static java.lang.Math.log;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.round;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.List;

import jp.branotix.nobapp.soundanalyzer.R;
import jp.branotix.nobapp.soundanalyzer.view.PitchEditView;

/**
 * 周波数レンジを編集するダイアログ。
 * Activityとは{@link RangeChangeListener}で連携する。
 */
public class FreqRangeEditDialog extends androidx.fragment.app.DialogFragment {

    /**
     * On OK, lowerBound and upperBound are the left and right field values; on cancel they are the
     * original left and right arguments, with changed false.
     */
    public interface RangeChangeListener {
        void onRangeChanged(boolean changed, float lowerBound, float upperBound, boolean running);
    }

    /**
     * Returns its argument unchanged, or throws AssertionError when it is null.
     */
    private static Object require(Object o) {
        if (o == null) throw new AssertionError();
        return o;
    }

    private boolean isRunning() {
        return requireArgs().getBoolean("running");
    }

    private float getMinValue() {
        return requireArgs().getFloat("min");
    }

    private float getMaxValue() {
        return requireArgs().getFloat("max");
    }

    private float getRightValue() {
        return requireArgs().getFloat("right");
    }

    private float getLeftValue() {
        return requireArgs().getFloat("left");
    }

    private boolean isLinear() {
        return requireArgs().getBoolean("linear");
    }

    private float getReferencePitch() {
        return requireArgs().getFloat("A4");
    }

    private boolean isMusical() {
        return requireArgs().getBoolean("musical");
    }

    private static void cancelClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
        dialog.cancel();
    }

    private void confirmEdit(PitchEditView pitchView1, PitchEditView pitchView2, DialogInterface dialog, @SuppressWarnings("unused") int which) {
        float pitch1 = pitchView1.getValue(),
                pitch2 = pitchView2.getValue();
        dialog.dismiss();
        // Reports the edited left and right values with changed true.
        notifyRangeChanged(true, pitch1, pitch2);
    }

    private Bundle requireArgs() {
        return (Bundle) require(getArguments());
    }

    private void notifyRangeChanged(boolean changed, float pitch1, float pitch2) {
        ((RangeChangeListener) require(getActivity()))
                .onRangeChanged(changed, pitch1, pitch2, isRunning());
    }

    /**
     * Maps frequencies in [min, max] to slider positions and back. The minimum separation and the
     * step size are in position units, not hertz.
     */
    private abstract static class Scale {

        final float min, max;

        Scale(float min, float max) {
            this.min = min;
            this.max = max;
        }

        abstract float toPosition(float freq);

        final float getMaxPosition() {
            return toPosition(max);
        }

        final float getMinPosition() {
            return toPosition(min);
        }

        abstract float fromPosition(float freq);

        abstract float getMinSeparation();

        abstract float getStepSize();
    }

    private abstract static class ContinuousScale extends Scale {

        ContinuousScale(float min, float max) {
            super(min, max);
        }

        @Override
        public float getMinSeparation() {
            // Linear and log positions run 0..1, so 0.1 keeps the thumbs a tenth of the span
            // apart; on a linear 0..1000 Hz range that is 100 Hz.
            return 0.1f;
        }

        @Override
        float getStepSize() {
            return 0;   // 連続値であることを表す
        }
    }

    private static class LinearScale extends ContinuousScale {

        LinearScale(float min, float max) {
            super(min, max);
        }

        @Override
        public float toPosition(float freq) {
            // With min 100 and max 1100, 600 Hz gives (600 - 100) / 1000 = 0.5.
            return (freq - min) / (max - min);
        }

        @Override
        public float fromPosition(float position) {
            return min + (max - min) * position;
        }
    }

    private static class LogScale extends ContinuousScale {

        LogScale(float min, float max) {
            super(min, max);
        }

        @Override
        public float toPosition(float freq) {
            // Positions run 0..1 on a logarithmic axis and need min > 0. With 20..20000 Hz, 632.5
            // Hz (their geometric mean) gives 0.5.
            return (float) (log(freq / min) / log(max / min));
        }

        @Override
        public float fromPosition(float position) {
            // Inverse of toPosition: 20 * 1000^0.5 is about 632.5 Hz for position 0.5.
            return (float) (min * pow(max / min, position));
        }
    }

    private static class MusicalScale extends Scale {

        final float reference;  // A4の周波数
        /**
         * Rounded positions of min and max, which fromPosition uses to recognise the two end
         * thumbs.
         */
        final int minStep, maxStep;

        MusicalScale(float min, float max, float reference) {
            super(min, max);

            this.reference = reference;
            this.minStep = (int) round(
                    12 * semitones(min));
            this.maxStep = (int) round(
                    12 * semitones(max));
        }

        private double semitones(float freq) {
            // Returns octaves, not semitones, measured from a point 4.75 octaves below the
            // reference. Callers multiply by 12, so the reference itself lands at position 57 and
            // an octave below it at 45.
            return log(freq / reference) / log(2) + 4.75;
        }

        private float fromSemitones(double steps) {
            // Inverse of semitones: with reference 440, 5.75 octaves gives 440 * 2^1 = 880 Hz.
            return reference * (float) pow(2, steps - 4.75);
        }

        @Override
        float toPosition(float freq) {
            // Rounds to the nearest whole semitone, so a frequency between notes snaps to the
            // closest note.
            return (float) round(12 * semitones(freq));
        }

        @Override
        float getMinSeparation() {
            // Twelve positions keep the thumbs at least one octave apart.
            return 12;
        }

        @Override
        float fromPosition(float position) {
            // 両端では元の周波数をそのまま返す
            if (position == minStep) {
                return min;
            } else if (position == maxStep) {
                return max;
            }

            // Between the ends, position 69 with reference 440 gives 440 * 2^(69/12 - 4.75) = 880
            // Hz.
            return fromSemitones(position / 12);
        }

        @Override
        float getStepSize() {
            // Each slider step is one semitone.
            return 1;
        }
    }

    /**
     * 左右両側のスライダーの位置に応じて、
     * PitchEditViewのmax/minを同期させる。
     */
    private void syncViews(PitchEditView left, float min,
                           PitchEditView right, float max) {
        // Left's upper bound is right's value moved down by the minimum separation, and right's
        // lower bound is left's value moved up. On a linear 0..1000 Hz range with right at 800,
        // left may go up to 700.
        left.setRange(min, snapLower(right.getValue()));
        right.setRange(snapUpper(left.getValue()), max);
    }

    private float snapUpper(float value) {
        // Clamping at getMaxPosition keeps the bound from passing max when the value is near the
        // top.
        return scale.fromPosition(
                min(scale.toPosition(value) + scale.getMinSeparation(), scale.getMaxPosition()));
    }

    private float snapLower(float value) {
        // Clamping at getMinPosition keeps the bound from dropping below min when the value is
        // near the bottom.
        return scale.fromPosition(
                max(scale.toPosition(value) - scale.getMinSeparation(), scale.getMinPosition()));
    }

    /**
     * Static entry point through which PitchRangeSliderListener reaches the private
     * applySliderValues.
     */
    public static void onSliderChanged(FreqRangeEditDialog dialog,
                                       com.google.android.material.slider.RangeSlider slider,
                                       PitchEditView left,
                                       PitchEditView right,
                                       Runnable onChange,
                                       com.google.android.material.slider.RangeSlider rangeSlider,
                                       float value,
                                       boolean fromUser) {
        dialog.applySliderValues(slider, left, right, onChange, rangeSlider, value, fromUser);
    }

    /**
     * スライダーをドラッグしている最中の処理をする。
     */
    private void applySliderValues(
            com.google.android.material.slider.RangeSlider slider,
            PitchEditView left,
            PitchEditView right,
            Runnable onChange,
            @SuppressWarnings("unused") com.google.android.material.slider.RangeSlider rangeSlider,
            @SuppressWarnings("unused") float value1,
            boolean fromUser) {

        // Changes from the setValues calls in buildDialog and onPitchEdited arrive with fromUser
        // false and are skipped, so they are not written back into the fields.
        if (fromUser) {
            // スライダーの位置から値を算出し
            List<Float> lst = slider.getValues();
            // The slider holds two values, set as a lower and upper pair by buildDialog and
            // onPitchEdited; index 0 is converted for the left field.
            float lower = scale.fromPosition(lst.get(0));
            float upper = scale.fromPosition(lst.get(1));

            // PitchEditViewに反映し
            left.setValue(lower);
            right.setValue(upper);

            // Re-clamps each field's allowed range against the value just moved on the other side.
            onChange.run();
        }
    }

    /**
     * Assigned in onCreateDialog before buildDialog runs; every conversion between frequencies and
     * slider positions goes through it.
     */
    private Scale scale;

    /**
     * PitchEditViewで値を編集したら、
     * スライダーの位置に反映する。
     */
    private void onPitchEdited(PitchEditView left,
                               PitchEditView right,
                               com.google.android.material.slider.RangeSlider slider,
                               Runnable onChange,
                               @SuppressWarnings("unused") float value) {

        float lower = left.getValue(),
                upper = right.getValue();

        // In musical mode the thumbs land on whole semitones even when the entered frequency lies
        // between notes.
        slider.setValues(
                scale.toPosition(lower),
                scale.toPosition(upper));
        onChange.run();
    }

    /**
     * min and max bound the whole editor, and left and right are the starting values. All of them
     * go into fragment arguments so they survive recreation.
     */
    public static void showDialog(FragmentManager fm,
                                  float min, float max,
                                  float left, float right,
                                  boolean musical,
                                  boolean linear,
                                  float A4,
                                  boolean running) {
        Bundle args = new Bundle();
        args.putFloat("min", min);
        args.putFloat("max", max);
        args.putFloat("left", left);
        args.putFloat("right", right);
        args.putFloat("A4", A4);
        args.putBoolean("musical", musical);
        args.putBoolean("linear", linear);
        args.putBoolean("running", running);

        FreqRangeEditDialog dialog = new FreqRangeEditDialog();
        dialog.setArguments(args);
        dialog.show(fm, "FreqRangeEditDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((Activity) require(getActivity()));
        // The scale must exist before buildDialog, which reads it for the slider setup and
        // conversions.
        scale = isMusical() ? new MusicalScale(getMinValue(), getMaxValue(), getReferencePitch()) :
                isLinear() ? new LinearScale(getMinValue(), getMaxValue()) :
                        new LogScale(getMinValue(), getMaxValue());
        buildDialog(dialogBuilder);
        return dialogBuilder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reports the starting left and right values with changed false.
        notifyRangeChanged(false,
                getLeftValue(),
                getRightValue());
    }

    private void buildDialog(final AlertDialog.Builder dialogBuilder) {
        float min = getMinValue();
        float max = getMaxValue();

        View v = LayoutInflater.from(getActivity())
                .inflate(R.layout.freq_range_editor, null);

        PitchEditView pitchView1 = v.findViewById(R.id.pitchEditLeft);
        PitchEditView pitchView2 = v.findViewById(R.id.pitchEditRight);

        TextView labelHz = v.findViewById(R.id.labelHz);

        com.google.android.material.slider.RangeSlider slider = v.findViewById(R.id.rangeSlider);
        final Runnable onChange = () -> syncViews(pitchView1, min, pitchView2, max);

        // The slider runs in position units, 0..1 for continuous scales and whole semitones for
        // the musical one.
        slider.setValueFrom(scale.getMinPosition());
        slider.setValueTo(scale.getMaxPosition());
        // Step 0 makes the slider continuous for the linear and log scales; the musical scale
        // moves one semitone per step.
        slider.setStepSize(scale.getStepSize());
        slider.setMinSeparationValue(scale.getMinSeparation());
        slider.setValues(
                scale.toPosition(getLeftValue()),
                scale.toPosition(getRightValue()));
        slider.addOnChangeListener(
                new PitchRangeSliderListener(this, slider, pitchView1, pitchView2, onChange));

        // 表記方法の選択状況を下位ビューに伝える
        Float A4 = isMusical() ? getReferencePitch() : null;

        PitchEditView.OnValueChangeListener onPitchEdited =
                value -> onPitchEdited(pitchView1, pitchView2, slider, onChange, value);

        pitchView1.setup(getLeftValue(), min, max, A4, onPitchEdited);
        pitchView2.setup(getRightValue(), min, max, A4, onPitchEdited);

        // Applies the separation bounds once before the dialog is shown, since neither listener
        // has fired yet.
        onChange.run();
        // The Hz label is shown only when not in musical mode.
        labelHz.setVisibility(isMusical() ? View.GONE : View.VISIBLE);

        dialogBuilder
                .setCancelable(true)
                .setIcon(R.drawable.ic_freq_range)
                .setTitle(R.string.dialog_title_freq_range_editor)
                .setView(v)
                .setNegativeButton(android.R.string.cancel, FreqRangeEditDialog::cancelClick)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        confirmEdit(pitchView1, pitchView2, dialog, which));
    }
}
