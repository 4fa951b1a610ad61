/*
 * Probes which AudioRecord settings the device accepts and sizes recording buffers for them.
 * findAudioParams walks sources, then sample rates, channel masks and encodings, and returns the
 * first combination that isConfigSupported accepts. getSupportedRates then tests every rate in
 * SORTED_RATES_DESC for that combination and keeps the result in CACHE, keyed by AudioParams. Each
 * probe builds a real AudioRecord and releases it, so scans are slow and their results are worth
 * caching. getMinBufferSize and getBufferSize turn the platform minimum into a size that holds
 * whole frames.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AudioUtils {

    /**
     * Fallback order of input sources, tried after the caller's preferred one; a source equal to
     * the preference is not tried twice.
     */
    private static final int[] SOURCES = new int[] {
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    };
    /**
     * Rates used only to find a working source; the first rate that succeeds ends the search and
     * is not stored in the result.
     */
    private static final int[] SAMPLE_RATES = new int[] {
            44100,
            48000,
            32000,
            8000
    };
    private static final int[] CHANNEL_CONFIGS = new int[] {
            AudioFormat.CHANNEL_IN_MONO
    };
    private static final int[] ENCODINGS = new int[] {
            AudioFormat.ENCODING_PCM_16BIT
    };
    /**
     * Candidate rates for getSupportedRates, highest first, so the cached array is in descending
     * order.
     */
    private static final int[] SORTED_RATES_DESC;
    static {
        int[] sortedRates = new int[] {
                44100,  22050,  11025,  5512,
                192000, 96000,  48000,  40000,
                32000,  24000,  16000,  12000,
                8000,   6000,   4000
        };
        int length = sortedRates.length;
        // An ascending sort followed by an in-place swap of mirror positions gives descending
        // order: 4000 ... 192000 becomes 192000, 96000, 48000, 44100, ... 4000. With 15 entries
        // the loop runs 7 times, and the middle entry, 22050, stays where it is.
        Arrays.sort(sortedRates);
        int lastIndex = length - 1;
        for (int i = 0; i < length / 2; i++) {
            int temp = sortedRates[i];
            sortedRates[i] = sortedRates[lastIndex];
            sortedRates[lastIndex--] = temp;
        }
        SORTED_RATES_DESC = sortedRates;
    }
    /**
     * Per-combination results of getSupportedRates; any entry, even an empty array, means that
     * combination was already scanned.
     */
    private static final Map<AudioParams, int[]> CACHE = new HashMap<>();

    /**
     * Key for a source, channel mask and encoding, without a sample rate; equal field values give
     * equal keys and equal hash codes.
     */
    public static class AudioParams {
        final int source;
        final int channelConfig;
        final int encoding;
        AudioParams(int source,int channelConfig, int encoding) {
            this.source = source;
            this.channelConfig = channelConfig;
            this.encoding = encoding;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof AudioParams) {
                AudioParams params = (AudioParams)obj;
                return (source == params.source && channelConfig == params.channelConfig && encoding == params.encoding);
            }
            // For any other type this is an identity comparison, so it returns false.
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            // The shift evaluates as (channelConfig << (encoding * 16)) << (source + 8), and Java
            // uses only the low five bits of an int shift distance. For mono (16), 16-bit PCM (2)
            // and the default source (0): 16 << 32 is 16 << 0 = 16, then 16 << 8 = 4096. Only the
            // three fields feed it, so it agrees with equals.
            return channelConfig << encoding * 16 << source + 8;
        }
    }

    /**
     * The preferred source comes first, then the other SOURCES in array order. Returns null when
     * no combination can be opened, for instance when the RECORD_AUDIO permission is missing.
     */
    public static AudioParams findAudioParams(Context context, int prefSource) {
        Log.i("AudioUtils", "Finding available parameter set for AudioRecord -----------------------");
        List<Integer> sources = new ArrayList<>();
        sources.add(prefSource);
        for (int source: SOURCES) {
            if (source != prefSource) sources.add(source);
        }
        for (int source: sources) {
            for (int sampleRate: SAMPLE_RATES) {
                for (int channelConfig: CHANNEL_CONFIGS) {
                    for (int encoding: ENCODINGS) {
                        // All four loops end at the first accepted combination, so later sources
                        // are not probed.
                        if (isConfigSupported(context, source, sampleRate, channelConfig, encoding)) {
                            Log.d("AudioUtils", String.format(Locale.US, "Valid parameter: audioFormat=%s, SampleRate=%d, ChannelConfig=%s, AudioFormat=%s", sourceName(source), sampleRate, channelName(channelConfig), encodingName(encoding)));
                            return new AudioParams(source, channelConfig, encoding);
                        }
                    }
                }
            }
        }
        return null;
    }

    private static String sourceName(int source) {
        switch (source) {
            case MediaRecorder.AudioSource.DEFAULT:
                return "Default";
            case MediaRecorder.AudioSource.MIC:
                return "Mic";
            case MediaRecorder.AudioSource.CAMCORDER:
                return "Camcorder";
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                return "VoiceRecognition";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                return "VoiceCommunication";
        }
        return String.format(Locale.US, "Other(%d)", source);
    }

    private static String channelName(int channelConfig) {
        switch(channelConfig) {
            case AudioFormat.CHANNEL_IN_DEFAULT:
                return "Default";
            case AudioFormat.CHANNEL_IN_MONO:
                return "Mono";
        }
        return String.format(Locale.US, "Other(%d)", channelConfig);
    }

    private static String encodingName(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_16BIT:
                return "PCM 16bit";
            case AudioFormat.ENCODING_PCM_8BIT:
                return "PCM 8bit";
            case AudioFormat.ENCODING_PCM_FLOAT:
                return "PCM Float";
        }
        return String.format(Locale.US, "Other(%d)", encoding);
    }

    /**
     * The first call for a key creates and releases an AudioRecord for each of the 15 candidate
     * rates. Later calls return the cached array, which may be empty.
     */
    public static int[] getSupportedRates(Context context, AudioParams params) {
        if (!CACHE.containsKey(params)) {
            scanSampleRates(context, params);
        }
        return CACHE.get(params);
    }

    /**
     * Unknown encodings throw IllegalArgumentException, which getBufferSize passes on.
     */
    public static int bytesPerSample(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_16BIT:
                return 2;
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
        }
        throw new IllegalArgumentException(String.format(Locale.US, "Unsupported audio format: %d", encoding));
    }

    /**
     * Counts set bits. The unsigned shift brings negative inputs to zero as well, so the loop
     * always ends. Applied to a channel mask it gives the channel count; CHANNEL_IN_MONO, for
     * example, has one bit set.
     */
    public static int bitCount(int unsigned) {
        int result = 0;
        while (unsigned != 0) {
            result += unsigned & 1;
            unsigned >>>= 1;
        }
        return  result;
    }

    /**
     * AudioRecord reports unsupported settings with a negative error code instead of a size. This
     * turns that code into an AssertionError naming it, which isConfigSupported catches as a
     * failed probe.
     */
    public static int getMinBufferSize(int sampleRate, int channelConfig, int audioFormat) {
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (bufferSize < 0) {
            throw new AssertionError(String.format(Locale.US, "AudioRecord.%s: sampleRate=%d, channelConfig=%s, audioFormat=%s", errorName(bufferSize), sampleRate, channelName(channelConfig), encodingName(audioFormat)));
        }
        return bufferSize;
    }

    /**
     * Rounds the minimum up to a whole number of frames. For mono 16-bit with a minimum of 3585
     * bytes, a frame is 2 bytes and ceil(1792.5) = 1793 frames, so the result is 3586 bytes.
     */
    public static int getBufferSize(int minBufferSize, int channelConfig, int encoding) {
        int channelCount = bitCount(channelConfig);
        int bytesPerFrame = bytesPerSample(encoding) * channelCount;
        int sampleCount = (int)Math.ceil((float)minBufferSize / bytesPerFrame);
        return bytesPerFrame * sampleCount;
    }

    /**
     * Returns true only when error is still null at the end. It is set when the permission is
     * missing, when the record does not reach STATE_INITIALIZED, and from the message of any
     * exception thrown.
     */
    private static boolean isConfigSupported(Context context, int source, int sampleRate, int channelConfig, int encoding) {
        String error = null;
        AudioRecord audioRecord = null;
        try {
            int minBufferSize = AudioUtils.getMinBufferSize(sampleRate, channelConfig, encoding);
            int bufferSize = AudioUtils.getBufferSize(minBufferSize, channelConfig, encoding);
            ErrorReporter.logDebug(String.format(Locale.US, "Testing audio parameters: %s, %dHz, %s, %s", sourceName(source), sampleRate, channelName(channelConfig), encodingName(encoding)));
            // A missing permission sets the error and is logged, but the AudioRecord is still
            // built below.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                error = "Permission not granted";
                ErrorReporter.logError(new AssertionError("Permission not granted"));
            }
            audioRecord = new AudioRecord(source, sampleRate, channelConfig, encoding, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                error = "Not available";
            }
        }
        catch (Throwable e) {
            error = e.getMessage();
            ErrorReporter.logError(e);
        }
        finally {
            // Each probe frees its native recorder here, whatever the outcome, so repeated probing
            // does not keep the microphone open.
            if (audioRecord != null) audioRecord.release();
        }
        ErrorReporter.logDebug(String.format(Locale.US, "Tested audio parameters: %s, %dHz, %s, %s ------> %s", sourceName(source), sampleRate, channelName(channelConfig), encodingName(encoding), ((error != null) ? error : "OK")));
        return (error == null);
    }

    /**
     * Keeps supported rates in the descending order of SORTED_RATES_DESC and stores the array even
     * when it is empty, so the scan is not repeated.
     */
    private static void scanSampleRates(Context context, AudioParams params) {
        Log.d("AudioUtils", "Scanning sample rates for AudioRecord -----------------------");
        List<Integer> sampleRates = new ArrayList<>();
        for (int sampleRate: SORTED_RATES_DESC) {
            if (isConfigSupported(context, params.source, sampleRate, params.channelConfig, params.encoding)) {
                sampleRates.add(sampleRate);
            }
        }
        int count = sampleRates.size();
        int[] rates = new int[count];
        for (int i = 0; i < count; i++) {
            rates[i] = sampleRates.get(i);
        }
        CACHE.put(params, rates);
    }

    private static String errorName(int errorCode) {
        switch (errorCode) {
            case AudioRecord.ERROR:
                return "ERROR";
            case AudioRecord.ERROR_BAD_VALUE:
                return "ERROR_BAD_VALUE";
            case AudioRecord.ERROR_INVALID_OPERATION:
                return "ERROR_INVALID_OPERATION";
            case AudioRecord.ERROR_DEAD_OBJECT:
                return "ERROR_DEAD_OBJECT";
        }
        return "Unknown error";
    }

} // AudioUtils
