/*
 * Finds spectral peaks in each frame and follows them across frames, so that the reported peaks
 * change smoothly. findCandidates keeps local maxima that stand well above their surroundings.
 * update keeps the most prominent well-separated candidates, matches them to tracks by bin index,
 * and gives each track that has lasted long enough a pooled Peak whose frequency and power come
 * from the SpectrumSource. The live peaks share one list, sorted by strength and then by a
 * smoothed rank, and getPeaks shows its first maxCount entries. Peak objects come from a static
 * pool, so one returned by an update may be recycled and refilled by a later update.
 */
package jp.branotix.nobapp.soundanalyzer;

import spectrum.SpectrumSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * ピークの検出と追跡を行います。
 */
abstract class PeakTracker {
    /**
     * maxCount caps what getPeaks shows and, doubled, caps how many candidates update keeps in
     * each frame.
     */
    private final int maxCount;
    private final SpectrumSource source;

    /**
     * 候補同士の間隔の判定で、比による幅と線形の幅を混ぜる割合です。
     */
    public float mix = 1;

    /**
     * Holds every live peak; updatePeak adds to it and recyclePeak removes from it, so it can hold
     * more than maxCount entries.
     */
    private final List peaks = new ArrayList();

    /**
     * <code>PeakTracker</code>の新しいインスタンスを取得します。
     * @param source ピーク解析に使用するスペクトルのデータソースです。
     * @param maxCount 取得するピークの最大数です。
     */
    PeakTracker(SpectrumSource source, int maxCount) {
        this.source = source;
        this.maxCount = maxCount;
    }

    /**
     * ピーク検出と追跡をするための<code>PeakTracker</code>の新しいインスタンスを作成します。
     * @param source ピーク解析に使用するスペクトルのデータソースです。
     * @param maxCount 取得する最大のピーク数です。
     * @param trackLength トラックの追跡に使う長さ(フレーム数)です。
     * @return 新しい<code>PeakTracker</code>のインスタンスが返ります。
     */
    static PeakTracker create(SpectrumSource source, int maxCount, float trackLength) {
        // This smoothed tracker is the only concrete class create builds.
        return new PeakTracker.PeakTrackerBase.PeakFinder.SmoothedPeakTracker(source, maxCount, trackLength);
    }

    /**
     * <code>PeakTracker</code>で現在のピークを更新します。
     * @param spectrum トラック追跡に使用するスペクトルのデータです。
     * @param lowCut
     * スペクトルの解析に使う周波数の下限です。単位はビンのインデックスです。
     * @param highCut
     * スペクトルの解析に使う周波数の上限です。単位はビンのインデックスです。
     * @param convSmoothingCoeff ピークの強さの変換に使う係数です。
     * @param reset トラックをリセットするかどうかです。
     */
    abstract void update(float[] spectrum, float lowCut, float highCut, float convSmoothingCoeff, boolean reset);

    /**
     * <code>PeakTracker</code>の状態をリセットします。
     */
    abstract void reset(boolean autoScale);
    /**
     * <code>PeakTracker</code>の準備ができたかどうかを取得します。
     * @return 準備が出来ていればtrueです。
     */
    abstract boolean isReady();

    /**
     * ピークの最大数を取得します。
     * @return ピークの最大数が返ります。
     */
    final int getMaxCount() {
        return maxCount;
    }

    /**
     * 現在のピークを取得します。
     * @return 現在のピークが返ります。
     */
    final List getPeaks() {
        // Returns a subList view of the first maxCount peaks in their current order rather than a
        // copy.
        return peaks.subList(0, Math.min(maxCount, peaks.size()));
    }

    final List getPeakList() {
        // Returns the full list, including entries past maxCount; the base class adds and removes
        // peaks through it.
        return peaks;
    }

    final SpectrumSource getSource() {
        return source;
    }

    /**
     * スペクトル上の音の信号を表すピークの情報です。
     */
    interface Peak {
        /**
         * 信号の強さが返ります。値は1以下です。
         * @return 信号の強さが返ります。
         */
        float getStrength();

        /**
         * 信号の周波数が返ります。
         * @return 信号の周波数が返ります。
         */
        float getFrequency();

        /**
         * 信号を計測したときの値です。
         * @return 信号を計測したときの値が返ります。
         */
        float getPower();


    }

    /**
     * Each track has an age that falls by one in every frame and rises by two when a candidate
     * matches it, so it gains one per matched frame and loses one per missed frame, capped at
     * trackLimit. A track whose age drops below zero is removed.
     */
    private abstract static class PeakTrackerBase extends PeakTracker {

        /**
         * index is the bin of a local maximum, value is the floor found by findProminence, and
         * ratio is the maximum's height over that floor.
         */
        private static final class Candidate {
            final int index;
            final float value;
            final float ratio;

            Candidate(int index, float value, float ratio) {
                this.index = index;
                this.value = value;
                this.ratio = ratio;
            }
        }

        /**
         * lastIndex follows the matched bin as the peak drifts, and candidate is null in frames
         * with no match.
         */
        private static final class Track {
            int lastIndex;
            int age;

            Candidate candidate;

            PooledPeak peak = null;

            Track(int lastIndex, int age, Candidate candidate) {
                this.lastIndex = lastIndex;
                this.age = age;
                this.candidate = candidate;
            }
        }

        /**
         * 信号の強さの大きい順にピークを並び替えます。
         */
        private static final Comparator STRENGTH_ORDER = new Comparator() {

            public int compareStrength(Peak a, Peak b) {
                // Sorts by descending strength using the raw field, which can exceed 1, rather
                // than the capped getter, so strong peaks still order among themselves.
                return (int) Math.signum(((PooledPeak) b).strength - ((PooledPeak) a).strength);
            }

            @Override
            public int compare(Object a, Object b) {
                return compareStrength((Peak) a, (Peak) b);
            }
        };
        /***
         * ピーク候補を比の大きい順に並び替えます。
         */
        private static final Comparator CANDIDATE_ORDER = new Comparator() {

            public int compareCandidate(Candidate a, Candidate b) {
                // Sorts by descending ratio: the candidate with the larger height-to-floor ratio
                // comes first.
                return (int) Math.signum(b.ratio - a.ratio);
            }

            @Override
            public int compare(Object a, Object b) {
                return compareCandidate((Candidate) a, (Candidate) b);
            }
        };

        /**
         * トラックの経過フレーム数の上限です。
         */
        private final int trackLimit;

        /**
         * インデックス順に並んだ追跡中のトラックです。
         */
        private final List<Track> tracks = new ArrayList<>();

        /**
         * ピークの情報を取得するための一時的な変数です。
         */
        private final float[] tmpPeak = new float[2];

        private boolean ready = false;

        PeakTrackerBase(SpectrumSource source, int count, float trackwidth) {
            super(source, count);
            // Only half the length is used because an age changes by one per frame; for example,
            // trackwidth 5 gives ceil(2.5) = 3.
            this.trackLimit = (int) Math.ceil(trackwidth * 0.5f);
        }

        @Override
        protected void update(float[] spectrum, float lowCut, float highCut, float convSmoothingCoeff, boolean reset) {
            List<Candidate> candidates = findCandidates(spectrum, lowCut, highCut);
            {
                // Sorting first lets the most prominent maxima claim their neighbourhood in
                // isClear before weaker ones nearby.
                Collections.sort(candidates, CANDIDATE_ORDER);
                // Keeping twice maxCount leaves spare candidates, so tracks just below the top can
                // survive and compete.
                int limit = 2 * getMaxCount();
                List<Candidate> usable = new ArrayList<Candidate>(limit);
                for (Candidate candidate: candidates) {
                    if (isClear(candidate.index, usable, lowCut, highCut)) {
                        usable.add(candidate);
                        if (usable.size() == limit) break;
                    }
                }
                candidates.clear();
                candidates = usable;
            }
            updateTracks(candidates, trackLimit, reset);
            for (Track track : tracks) {
                boolean alive = true;
                // A track with no match this frame loses its peak, although the track itself stays
                // until its age falls below zero.
                if (track.candidate != null) {
                    // For example, with trackLimit 3, a track at age 0 gives 0 and shows no peak,
                    // while age 1 gives 0.33 and passes the 0.3 floor.
                    float strength = Math.min(1, (float) track.age / trackLimit);
                    if (strength < 0.3f) {
                        alive = false;
                    } else {
                        PooledPeak peak = track.peak;
                        if (peak == null) {
                            track.peak = peak = createPeak(spectrum, track.candidate, convSmoothingCoeff);
                        } else {
                            peak = updatePeak(peak, spectrum, track.candidate, convSmoothingCoeff);
                        }
                        if (peak != null) {
                            // Scales the strength from updatePeak by (strength − 0.3) × 0.7: a
                            // full-age track multiplies by 0.49, and a track just past 0.3
                            // multiplies by almost zero.
                            peak.strength *= (strength - 0.3f) * 0.7f;
                        } else {
                            alive = false;
                        }
                    }
                } else {
                    alive = false;
                }
                if (!alive) {
                    // Returns the peak to the pool and removes it from the list; a null peak is
                    // ignored.
                    recyclePeak(track.peak);
                    track.peak = null;
                }
            }
            // SmoothedPeakTracker overrides sortPeaks to reorder the list by smoothed rank.
            sortPeaks(getPeakList(), reset);
            // ready stays true until reset(autoScale) clears it; reset does not drop tracks, which
            // only update with reset true does.
            ready = true;
        }

        @Override
        final void reset(boolean autoScale) {
            ready = false;
        }

        @Override
        final boolean isReady() {
            return ready;
        }

        /**
         * 指定されたインデックスと一致するか、隣り合うトラックを探します。
         * 一致するトラックがあれば隣り合うトラックは破棄され、両隣にトラックがあれば経過フレーム数の少ない方が破棄されます。
         * @param index ピークのインデックスです。
         * @return 見つかったトラックです。無ければnullが返ります。
         */
        protected Track findTrack(int index) {
            // Tracks are sorted by lastIndex, so the scan skips tracks more than one bin below,
            // stops past one bin above, and records the exact match and the neighbour on each
            // side.
            int exact = -1, before = -1, after = -1;
            for (int i = 0, size = tracks.size(); i < size; i++) {
                int diff = tracks.get(i).lastIndex - index;
                if (diff < -1) continue;
                if (diff > 1) break;
                if (diff == 0) {
                    exact = i;
                } else {
                    if (diff < 0) {
                        before = i;
                    } else {
                        after = i;
                        break;
                    }
                }
            }
            Track track;
            // An exact match wins and absorbs neighbours one bin away; the after track is released
            // first so that the index held in before stays valid.
            if (exact >= 0) {
                track = tracks.get(exact);
                if (after >= 0) {
                    releaseTrack(after);
                }
                if (before >= 0) {
                    releaseTrack(before);
                }
            } else if ((before >= 0) && (after >= 0)) {
                track = tracks.get(before);
                Track track2 = tracks.get(after);
                // With a neighbour on both sides the older track survives, and on equal ages the
                // lower one does.
                if (track.age < track2.age) {
                    releaseTrack(before);
                    track = track2;
                } else {
                    releaseTrack(after);
                }
            } else if (before >= 0) {
                track = tracks.get(before);
            } else if (after >= 0) {
                track = tracks.get(after);
            } else {
                track = null;
            }
            // Moving lastIndex lets a track follow a drifting peak by at most one bin per frame.
            if (track != null) track.lastIndex = index;
            return track;
        }

        protected void addTrack(Candidate candidate, int age) {
            // The new track goes before the first track with a larger lastIndex, keeping the list
            // sorted; equal indexes go after the existing tracks.
            Track track = new Track(candidate.index, age, candidate);
            int i = 0;
            for (int size = tracks.size(); i < size; i++) {
                if (tracks.get(i).lastIndex > candidate.index) {
                    tracks.add(i, track);
                    return;
                }
            }
            tracks.add(track);
        }

        private void removeTrack(Track track) {
            recyclePeak(track.peak);
            tracks.remove(track);
        }

        private void recyclePeak(PooledPeak peak) {
            if (peak == null) return;
            List peaks = getPeakList();
            peaks.remove(peak);
            // From here on, obtain may hand the same object out again for another track.
            PooledPeak.recycle(peak);
        }

        private void releaseTrack(int index) {
            Track track = tracks.get(index);
            if (track != null) {
                removeTrack(track);
            }
        }

        /**
         * スペクトルからピークの候補を取得します。
         * @param spectrum ピーク解析に使用するスペクトルのデータです。
         * @param lowCut スペクトルの解析に使う周波数の下限です。
         * @param highCut スペクトルの解析に使う周波数の上限です。
         * @return ピークの候補のリスト
         */
        protected abstract List<Candidate> findCandidates(float[] spectrum, float lowCut, float highCut);

        protected void sortPeaks(List peaks, boolean reset) {
            Collections.sort(peaks, STRENGTH_ORDER);
        }

        /**
         * スペクトラム上のピークを表現するPeakインターフェースの実装クラスです。
         * インスタンスはプールで再利用されます。
         * 新たなインスタンスを取得する場合はobtainメソッドを使用し、使用しなくなったインスタンスは必ずrecycleメソッドでプールに戻してください。
         */
        private static final class PooledPeak implements PeakTracker.Peak {
            /**
             * The pool is static, so it is shared by every tracker instance in the process.
             */
            private static final List<PooledPeak> pool = new ArrayList<>();

            private float frequency;
            private float power;
            private float strength;

            PooledPeak(float frequency, float power, float strength) {
                setValues(frequency, power, strength);
            }

            /**
             * プールからインスタンスを取得します。プールに利用可能なインスタンスが無い場合は新たに生成します。
             * @param frequency ピークの周波数です。
             * @param power ピークを計測したときの値です。
             * @param strength ピークの強さです。
             * @return 値を設定したインスタンスが返ります。
             */
            static PooledPeak obtain(float frequency, float power, float strength) {
                if (pool.isEmpty()) {
                    return new PooledPeak(frequency, power, strength);
                } else {
                    // Taking from the end of the list avoids shifting elements.
                    PooledPeak peak = pool.remove(pool.size() - 1);
                    peak.setValues(frequency, power, strength);
                    return peak;
                }
            }

            /**
             * インスタンスをプールに戻します。
             */
            static void recycle(PooledPeak peak) {
                pool.add(peak);
            }

            private void setValues(float frequency, float power, float strength) {
                this.frequency = frequency;
                this.power = power;
                this.strength = strength;
            }

            @Override
            public float getStrength() {
                // The stored strength can exceed 1 because updatePeak uses a power curve, so the
                // getter caps it at 1.
                return Math.min(1, strength);
            }

            @Override
            public float getFrequency() {
                return frequency;
            }

            @Override
            public float getPower() {
                return power;
            }

        }

        /***
         * ピークが既に選ばれた候補から十分離れているかどうかを判定します。
         * @param index ピークのインデックスです。
         * @param candidates 既に選ばれた候補です。
         * @param lowCut スペクトルの解析に使う周波数の下限です。
         * @param highCut スペクトルの解析に使う周波数の上限です。
         * @return 近くに候補が無ければtrueが返ります。
         */
        private boolean isClear(int index, List<Candidate> candidates, float lowCut, float highCut) {
            // With mix 1, the default, the window is a ratio: for lowCut 10 and highCut 1000,
            // marginFreq is 100^0.03 ≈ 1.148, so for index 100 any chosen candidate strictly
            // between 87.1 and 114.8 blocks it.
            float range = 0.03f * (highCut - lowCut);
            float marginFreq = (float) Math.pow(highCut / lowCut, 0.03f);
            // upper holds the low edge of the window and lower the high edge. With mix 0 the
            // window is linear instead: ±0.03 × (highCut − lowCut) bins, for example ±29.7 in the
            // case above.
            float upper = index / marginFreq * mix + (index - range) * (1 - mix);
            float lower = marginFreq * index * mix + (index + range) * (1 - mix);
            for (Candidate candidate: candidates) {
                int j = candidate.index;
                if ((upper < j) && (j < lower)) return false;
            }
            return true;
        }

        private PooledPeak createPeak(float[] spectrum, Candidate candidate, float softness) {
            // Passing null makes updatePeak take a fresh pooled instance and add it to the peak
            // list.
            return updatePeak(null, spectrum, candidate, softness);
        }

        private PooledPeak updatePeak(PooledPeak peak, float[] spectrum, Candidate candidate, float softness) {
            // estimatePeak fills tmpPeak with the frequency at [0] and the power at [1]; when it
            // returns false the track gets no peak this frame.
            if (!getSource().estimatePeak(spectrum, candidate.index, tmpPeak)) return null;
            float frequency = tmpPeak[0], power = tmpPeak[1];
            // Gives the decibels of power over the candidate's floor, less 5, divided by 3. For
            // example, a power 100 times the floor gives (20 − 5) / 3 = 5, and anything under 5 dB
            // falls below zero and yields no peak.
            double mix = (Math.log10(power / candidate.value) * 10 - 5) / 3;
            if (mix < 0) return null;
            // softness bends the curve: 1 leaves the value unchanged, while 2 takes the square
            // root, so 5 becomes about 2.24.
            float strength = (float) Math.pow(mix, 1 / (double) softness);
            if (peak == null) {
                peak = PooledPeak.obtain(frequency, power, strength);
                getPeakList().add(peak);
            } else {
                peak.setValues(frequency, power, strength);
            }
            return peak;
        }

        private void updateTracks(List<Candidate> candidates, int ageLimit, boolean reset) {
            if (!reset) {
                for (Track track: tracks) {
                    // Each track first ages by one and loses its match, so only the tracks matched
                    // below regain age.
                    track.age--;
                    track.candidate = null;
                }
                for (Candidate candidate: candidates) {
                    Track track = findTrack(candidate.index);
                    if (track == null) {
                        addTrack(candidate, 0);
                    } else {
                        // The +2 offsets the decrement above, so a matched track gains one per
                        // frame up to ageLimit.
                        track.age = Math.min(ageLimit, track.age + 2);
                        track.candidate = candidate;
                    }
                }
                // Iterating in reverse lets releaseTrack(i) remove a track without shifting the
                // tracks not yet visited; a track at age 0 that missed this frame is at −1 and
                // goes.
                for (int i = tracks.size() - 1; i >= 0; i--) {
                    Track track = tracks.get(i);
                    if (track.age < 0) {
                        releaseTrack(i);
                    } else if (track.age > ageLimit) {
                        track.age = ageLimit;
                    }
                }
            } else {
                // On reset every track is dropped and each candidate starts at full age, so its
                // peak shows in the same frame with the 0.49 multiplier.
                for (int i = tracks.size() - 1; i >= 0; i--) {
                    releaseTrack(i);
                }
                for (Candidate candidate: candidates) {
                    addTrack(candidate, ageLimit);
                }
            }
        }

        public abstract static class PeakFinder extends PeakTrackerBase {

            public PeakFinder(SpectrumSource source, int maxCount, float smoothness) {
                super(source, maxCount, smoothness);
            }

            /**
             * ピークの左右それぞれで、ピークとの比が幅に応じた閾値を超え続ける範囲の最小値を求め、その大きい方を返します。
             * @param spectrum ピーク解析に使用するスペクトルのデータです。
             * @param index ピークのインデックスです。
             * @return 左右の最小値のうち大きい方が返ります。
             */
            private float findProminence(float[] spectrum, int index) {
                // Each side starts 10 bins wide and widens while the peak exceeds the next bin out
                // by more than 10^(n/10): a factor of 10 at n = 10 and 100 at n = 20.
                int upperBound = spectrum.length;
                /***
                 * 比較範囲の初期の幅です。
                 */
                final int INITIAL = 10;

                // ピークの範囲を求める
                int nleft = INITIAL, nright = INITIAL;
                // The first 10 bins are never tested, so each side's window always spans at least
                // 10 bins, clipped at the array ends.
                while (index - nleft - 1 >= 0
                    && (spectrum[index] / spectrum[index - nleft - 1]) > Math.pow(10, (nleft * 0.5f) / 5.0)) {
                    nleft++;
                }
                float leftProminence = spectrum[index];
                // The minimum starts from the peak's own value, so a window cut to nothing by the
                // array edge gives a floor equal to the peak and a ratio of 1.
                for (int i = Math.max(index - nleft, 0); i < index; i++) {
                    leftProminence = Math.min(leftProminence, spectrum[i]);
                }
                while (index + nright + 1 < upperBound
                    && (spectrum[index] / spectrum[index + nright + 1]) > Math.pow(10, (nright * 0.5f) / 5.0)) {
                    nright++;
                }
                float rightProminence = spectrum[index];
                for (int i = index + 1, l = Math.min(index + nright, upperBound - 1); i <= l; i++) {
                    rightProminence = Math.min(rightProminence, spectrum[i]);
                }

                // The larger of the two minima is the higher floor, so the ratio computed from it
                // is the smaller of the two sides' drops.
                return Math.max(leftProminence, rightProminence);
            }

            /**
             * 指定された範囲にある極大値のうち、周囲との比が閾値を超えるものをピークの候補として取得します。
             * @param spectrum ピーク解析に使用するスペクトルのデータです。
             * @param lowCut スペクトルの解析に使う周波数の下限です。
             * @param highCut スペクトルの解析に使う周波数の上限です。
             * @return ピークの候補のリスト
             */
            @Override
            protected List findCandidates(float[] spectrum, float lowCut, float highCut) {
                final int numBins = spectrum.length;

                final double sqrt10 = Math.pow(10, 0.5);
                final float THRESHOLD = 0.95f;

                // sqrt(10) × 0.95 ≈ 3.00, so a maximum needs to be about three times its floor to
                // become a candidate.
                final float thresh = (float) sqrt10 * THRESHOLD;
                final List candidates = new ArrayList();

                int pre = 0;
                // The scan starts no lower than bin 2 and ends before the last bin, so spectrum[i
                // + 1] always stays inside the array.
                int lower = Math.max(2, (int) Math.ceil(lowCut));
                int upper = Math.min(numBins - 1, (int) Math.ceil(highCut));
                // max and min hold the last local maximum and minimum seen.
                int max = lower, min = lower;
                for (int i = lower; i < upper; i++) {
                    // A flat step gives 0, which matches neither branch below and leaves pre
                    // unchanged, so plateaus extend the current rise or fall.
                    int diff = (int) Math.signum(spectrum[i + 1] - spectrum[i]);
                    if (pre != diff) {
                        // A rise after a fall marks a valley at i, and only then is the preceding
                        // maximum judged, so a fall that never rises again before upper adds no
                        // candidate.
                        if (diff > 0) {
                            if (pre < 0) {
                                // Skips narrow ripples, keeping a maximum only if it lies more
                                // than 2 bins from the previous valley or from this one.
                                if ((max - min > 2) || (i - max > 2)) {
                                    float prominence = findProminence(spectrum, max);
                                    float ratio = spectrum[max] / prominence;
                                    if (ratio > thresh) {
                                        // value keeps the floor, which updatePeak later compares
                                        // power against in decibels.
                                        candidates.add(new Candidate(max, prominence, ratio));
                                    }
                                }
                            }
                            min = i;
                            pre = +1;
                        } else if (diff < 0) {
                            if (pre > 0) {
                                // The bin where a rise turns into a fall is the local maximum.
                                max = i;
                            }
                            pre = -1;
                        }
                    }
                }

                return candidates;
            }

            public static final class SmoothedPeakTracker extends PeakFinder {

                private final float smoothing;

                /**
                 * Keyed by the Peak objects themselves; PooledPeak defines no equals or hashCode,
                 * so keys compare by identity.
                 */
                private Map rankings = new HashMap();

                public SmoothedPeakTracker(SpectrumSource source, int maxCount, float trackLength) {
                    super(source, maxCount, trackLength);
                    // A rank moves half way to its new position after trackLength frames; for
                    // example, trackLength 4 gives 1 − 0.5^0.25 ≈ 0.159.
                    smoothing = 1 - (float) Math.pow(0.5, 1.0 / (trackLength * 1.0f));
                }

                @Override
                protected void sortPeaks(List peaks, boolean reset) {
                    // The strength sort first gives each peak its instant position i.
                    super.sortPeaks(peaks, reset);

                    if (reset) {
                        // Reset drops all rank history and leaves the order by strength alone.
                        rankings.clear();
                    } else {
                        Map nextRankings = new HashMap();

                        // A new peak starts from the back. For example, with 4 peaks and smoothing
                        // 0.159, a new peak at position 0 gets 4 × 0.841 + 0 ≈ 3.36.
                        float lastRank = peaks.size();
                        int i = 0;
                        for (Peak peak: (List<Peak>) peaks) {
                            Float pRank = (Float) rankings.get(peak);
                            float pr = pRank != null ? pRank : lastRank;
                            nextRankings.put(peak, pr * (1 - smoothing) + i * smoothing);
                            i++;
                        }
                        // Replacing the map drops the ranks of peaks that have left the list.
                        rankings = nextRankings;

                        // Sorts ascending by smoothed rank; every peak in the list received an
                        // entry in nextRankings above.
                        Collections.sort(peaks, new Comparator() {

                            public int compareSmoothed(Peak a, Peak b) {
                                Float ai = (Float) nextRankings.get(a);
                                Objects.requireNonNull(ai);
                                Float bi = (Float) nextRankings.get(b);
                                Objects.requireNonNull(bi);
                                return (int) Math.signum(ai - bi);
                            }

                            @Override
                            public int compare(Object a, Object b) {
                                return compareSmoothed((Peak) a, (Peak) b);
                            }
                        });
                    }
                }
            }
        }
    }
}
