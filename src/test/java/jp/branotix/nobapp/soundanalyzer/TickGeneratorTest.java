/*
 * Checks the tick values TickGenerator produces for linear and logarithmic axes. The ticks helper
 * calls setRange and then pulls ticks with next into a single reused Tick, marking major ticks
 * with "*". Linear steps are one, two or five times a power of ten, and logarithmic ticks get
 * sparser as maxCount falls. A zero count, or a range starting at zero on a log axis, gives an
 * empty list.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The grid values of the spectrum's axes, asked for the way SpectrumView asks. */
public class TickGeneratorTest {

    private static List<String> ticks(TickGenerator generator, float maxCount, float low, float high) {
        List<String> result = new ArrayList<>();
        TickGenerator.Tick tick = new TickGenerator.Tick();
        generator.setRange(maxCount, low, high);
        while (generator.next(tick)) result.add((tick.major ? "*" : "") + (float) tick.value);
        return result;
    }

    @Test
    public void linearTicksStepByOneTwoOrFiveTimesAPowerOfTen() {
        // From -65 to 3 with room for 8, a step of 10 gives seven ticks from -60 to 0, and only 0
        // is major.
        assertEquals(List.of("-60.0", "-50.0", "-40.0", "-30.0", "-20.0", "-10.0", "*0.0"),
                ticks(TickGenerator.linear(), 8, -65, 3));
        assertEquals(List.of("*0.0", "5000.0", "*10000.0", "15000.0", "*20000.0"),
                ticks(TickGenerator.linear(), 5, 0, 22050));
        // From -42.5 to -37 with room for 3, a step of 2 fits -42, -40 and -38, and -40 is the
        // major one.
        assertEquals(List.of("-42.0", "*-40.0", "-38.0"), ticks(TickGenerator.linear(), 3, -42.5f, -37));
    }

    @Test
    public void logarithmicTicksThinOutAsTheRoomShrinks() {
        assertEquals(List.of("90.0", "*100.0", "200.0", "300.0", "400.0", "500.0", "600.0", "700.0", "800.0", "900.0", "*1000.0"),
                ticks(TickGenerator.logarithmic(), 30, 90, 1000));
        assertEquals(List.of("20.0", "50.0", "*100.0", "200.0", "500.0", "*1000.0", "2000.0", "5000.0", "*10000.0", "20000.0"),
                ticks(TickGenerator.logarithmic(), 12, 11, 22050));
        // With room for only 2, the ticks skip a decade at a time, leaving 100 and 10000; 10 and
        // 1000 fall between them.
        assertEquals(List.of("*100.0", "*10000.0"), ticks(TickGenerator.logarithmic(), 2, 5.4f, 22050));
    }

    @Test
    public void anEmptyOrUnusableRangeGivesNoTicks() {
        assertEquals(List.of(), ticks(TickGenerator.linear(), 0, 0, 100));
        // A logarithmic axis cannot start at 0, because the logarithm of zero is undefined, so a
        // range beginning there yields no ticks.
        assertEquals(List.of(), ticks(TickGenerator.logarithmic(), 10, 0, 100));
    }
}
