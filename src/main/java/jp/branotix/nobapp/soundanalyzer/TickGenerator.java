package jp.branotix.nobapp.soundanalyzer;

/**
 * Produces round grid values between two bounds, at most about maxCount of them: evenly spaced
 * for a linear axis, or by decades for a logarithmic one. setRange starts a new sequence and each
 * next call fills in one tick, in ascending order.
 */
abstract class TickGenerator {

    static final class Tick {
        double value;
        boolean major;
    }

    protected double low, high;
    protected double maxCount;

    static TickGenerator linear() {
        return new Linear();
    }

    static TickGenerator logarithmic() {
        return new Logarithmic();
    }

    void setRange(float maxCount, float low, float high) {
        this.maxCount = maxCount;
        this.low = Math.min(low, high);
        this.high = Math.max(low, high);
        restart();
    }

    protected abstract void restart();

    abstract boolean next(Tick tick);

    /**
     * Steps of 1, 2 or 5 times a power of ten; ticks on a multiple of the next power of ten are
     * major.
     */
    private static final class Linear extends TickGenerator {
        private double step, majorStep;
        private long index, lastIndex;

        @Override
        protected void restart() {
            double span = high - low;
            if (!(span > 0) || !(maxCount >= 1)) {
                index = 1;
                lastIndex = 0;
                return;
            }
            double power = Math.pow(10, Math.floor(Math.log10(span / maxCount)));
            step = power;
            for (double mantissa : new double[] {1, 2, 5, 10}) {
                step = mantissa * power;
                if (span / step <= maxCount) break;
            }
            majorStep = Math.pow(10, Math.floor(Math.log10(step)) + 1);
            index = (long) Math.ceil(low / step);
            lastIndex = (long) Math.floor(high / step);
        }

        @Override
        boolean next(Tick tick) {
            if (index > lastIndex) return false;
            tick.value = index * step;
            double ratio = tick.value / majorStep;
            tick.major = Math.abs(ratio - Math.rint(ratio)) < 1e-6;
            index++;
            return true;
        }
    }

    /**
     * Ticks at 1 to 9, at 1, 2 and 5, or at 1 times each power of ten (every few decades when
     * even that is too many), whichever fits maxCount; the powers of ten are major.
     */
    private static final class Logarithmic extends TickGenerator {
        private static final double[][] MANTISSAS = {{1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 2, 5}, {1}};
        private double[] mantissas;
        private int decadeStep;
        private int decade, mantissaIndex;

        @Override
        protected void restart() {
            mantissas = MANTISSAS[2];
            decadeStep = 1;
            if (!(low > 0) || !(maxCount >= 1)) {
                decade = Integer.MAX_VALUE;
                return;
            }
            double decades = Math.max(Math.log10(high / low), 1e-9);
            for (double[] candidate : MANTISSAS) {
                mantissas = candidate;
                if (decades * candidate.length <= maxCount) break;
            }
            if (mantissas.length == 1) {
                decadeStep = Math.max(1, (int) Math.ceil(decades / maxCount));
            }
            decade = (int) Math.floor(Math.log10(low));
            decade -= Math.floorMod(decade, decadeStep);
            mantissaIndex = 0;
        }

        @Override
        boolean next(Tick tick) {
            while (decade != Integer.MAX_VALUE) {
                double value = mantissas[mantissaIndex] * Math.pow(10, decade);
                boolean major = mantissaIndex == 0;
                if (++mantissaIndex == mantissas.length) {
                    mantissaIndex = 0;
                    decade += decadeStep;
                }
                if (value > high * (1 + 1e-9)) {
                    decade = Integer.MAX_VALUE;
                    return false;
                }
                if (value >= low * (1 - 1e-9)) {
                    tick.value = value;
                    tick.major = major;
                    return true;
                }
            }
            return false;
        }
    }
}
