/*
 * Turns a pitch given in octaves into styled text made of a note letter, a superscript sharp, an
 * octave number and the cent offset from the nearest semitone, such as "A4 +12c". Each part is
 * added only when its size argument is above 0, and is scaled by that factor through
 * RelativeSizeSpan. Octave numbers step up at each C, the first name in the table.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;

import java.util.Locale;

public abstract class NoteFormatter
{
    public static CharSequence formatPitch(float octaveFloat,
            float noteBase, float noteSuper, float octaveSize, float centSize)
    {
        final int UNISON_SEMITONES = 12;
        final float INT_CENTS = 100.0f;

        // Example: 4.76 octaves → 57.12 semitones → nearest 57, fraction 0.12, about +12 cents; 57
        // mod 12 = 9 gives A and floor(57 / 12) = 4, so "A4 +12c".
        final float semitoneFloat = octaveFloat * UNISON_SEMITONES;
        // Math.round rounds halves up, so cents stay within −50 to +50: 57.5 becomes 58 with −50c.
        final int nearestSemitoneInt = Math.round(semitoneFloat);
        final float fractionPart = (semitoneFloat - nearestSemitoneInt);
        final float diffCents = fractionPart * INT_CENTS;
        // Java's % keeps the sign, so −1 gives ((−1 % 12) + 12) % 12 = 11.
        final int nearestNoteIndex = (((nearestSemitoneInt % UNISON_SEMITONES)) + UNISON_SEMITONES) % UNISON_SEMITONES;   // C直前が H になる対応

        // Uses the rounded semitone, so 4.99 octaves (59.88, rounding to 60) reads C5, not B4.
        final int INT_OCTAVE_NUMBER = (int) Math.floor((float) nearestSemitoneInt / UNISON_SEMITONES);

        SpannableStringBuilder formatted = new SpannableStringBuilder();

        final int MIN_CHAR_SIZE = 0;

        if (noteBase > MIN_CHAR_SIZE) {
            String nearestNoteName = NOTE_NAMES[nearestNoteIndex];

            final int MAJOR_NOTE_OFFSET = 0;
            final int MAJOR_NOTE_LENGTH = 1;
            Spannable spannableNoteBase = new SpannableString(
                    nearestNoteName.substring(MAJOR_NOTE_OFFSET, MAJOR_NOTE_LENGTH));

            spannableNoteBase.setSpan(new RelativeSizeSpan(noteBase),
                    MAJOR_NOTE_OFFSET, MAJOR_NOTE_LENGTH, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            formatted.append(spannableNoteBase);

            // Only the five two-character names get the ♯; with noteSuper 0 a sharp note shows as
            // its bare letter.
            if (noteSuper > MIN_CHAR_SIZE && nearestNoteName.length() > MAJOR_NOTE_LENGTH) {
                SpannableString spannableNoteSuper = new SpannableString("♯");

                spannableNoteSuper.setSpan(new RelativeSizeSpan(noteSuper),
                        0, spannableNoteSuper.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableNoteSuper.setSpan(new SuperscriptSpan(),
                        0, spannableNoteSuper.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                formatted.append(spannableNoteSuper);
            }
        }

        if (octaveSize > MIN_CHAR_SIZE) {
            SpannableString octaveTag = new SpannableString(String.valueOf(INT_OCTAVE_NUMBER));
            octaveTag.setSpan(new RelativeSizeSpan(octaveSize),
                    0, octaveTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            formatted.append(octaveTag);
        }

        if (centSize > MIN_CHAR_SIZE) {
            SpannableString cents = new SpannableString(String.format(Locale.US, " %+.0fc", diffCents));
            cents.setSpan(new RelativeSizeSpan(centSize),
                    0, cents.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            formatted.append(cents);
        }

        return formatted;
    }

    private static final String[] NOTE_NAMES = new String[]{"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
}
