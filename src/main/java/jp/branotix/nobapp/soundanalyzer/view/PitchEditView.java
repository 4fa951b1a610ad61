package jp.branotix.nobapp.soundanalyzer.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Locale;

import jp.branotix.nobapp.soundanalyzer.NoteFormatter;

/**
 * Shows and edits one frequency: in Hz, or as a note name such as A4 or C#5 when a concert pitch
 * (A4) is given. An edit is taken when the user presses Done or leaves the field; it is kept
 * within the range and reported to the listener.
 */
public class PitchEditView extends AppCompatEditText {

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    private static final String NOTE_LETTERS = "C D EF G A B";

    private float value, min, max;
    private Float a4;
    private OnValueChangeListener listener;

    public PitchEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnEditorActionListener((view, actionId, event) -> {
            commit();
            return false;
        });
        setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) commit();
        });
    }

    public void setup(float value, float min, float max, Float a4OrNull, OnValueChangeListener listener) {
        this.a4 = a4OrNull;
        this.listener = listener;
        setInputType(a4 == null
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setRange(min, max);
        setValue(value);
    }

    public float getValue() {
        return value;
    }

    /** Shows the value; the listener is not called. */
    public void setValue(float value) {
        this.value = value;
        if (a4 == null) {
            setText(String.format(Locale.US, value < 9.95f ? "%.1f" : "%.0f", value));
        } else {
            float octaves = (float) (Math.log(value / a4) / Math.log(2) + 4.75);
            setText(NoteFormatter.formatPitch(octaves, 1f, 1f, 1f, 0f));
        }
    }

    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    private void commit() {
        Float parsed = parse(String.valueOf(getText()).trim());
        if (parsed == null) {
            setValue(value);
            return;
        }
        float newValue = Math.max(min, Math.min(max, parsed));
        setValue(newValue);
        if (listener != null) listener.onValueChange(newValue);
    }

    /** Hz as a number, or a note name (letter, optional # or ♯, octave); null if unreadable. */
    private Float parse(String text) {
        try {
            if (a4 == null) return Float.parseFloat(text);
            int letter = text.isEmpty() ? -1 : NOTE_LETTERS.indexOf(Character.toUpperCase(text.charAt(0)));
            if (letter < 0) return null;
            int pos = 1;
            if (pos < text.length() && (text.charAt(pos) == '#' || text.charAt(pos) == '♯')) {
                letter++;
                pos++;
            }
            int semitone = letter + 12 * Integer.parseInt(text.substring(pos));
            return (float) (a4 * Math.pow(2, (semitone - 57) / 12.0));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
