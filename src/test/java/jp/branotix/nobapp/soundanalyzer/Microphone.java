package jp.branotix.nobapp.soundanalyzer;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Feeds Robolectric's AudioRecord shadow, at the pace of real time: a sine tone whose frequency
 * may be changed while it plays, or the 16-bit PCM samples of a WAV file, repeated.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    static volatile float frequency = 1000f;
    private static final float AMPLITUDE = 0.5f;
    /** The audio source of the last record read, and whether reads fail as from a dead device. */
    static volatile int lastSource = -1;
    static volatile boolean dead = false;
    private static short[] recording;
    /** Robolectric asks for the source at every read: each record keeps its own. */
    private static final Map<AudioRecord, Microphone> MICROPHONES = Collections.synchronizedMap(new WeakHashMap<>());

    private final AudioRecord record;
    private final int sampleRate;
    private final long startNanos = System.nanoTime();
    private long position = 0;
    private double phase = 0;

    private Microphone(AudioRecord record) {
        this.record = record;
        sampleRate = record.getSampleRate();
    }

    private static Microphone of(AudioRecord record) {
        return MICROPHONES.computeIfAbsent(record, Microphone::new);
    }

    static void playTone(float hz) {
        frequency = hz;
        recording = null;
        dead = false;
        ShadowAudioRecord.setSourceProvider(Microphone::of);
    }

    /** Plays the first channel of a 16-bit PCM WAV file. */
    static void playWav(String path) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1;
        for (int pos = 12; pos + 8 <= wav.limit(); ) {
            String id = new String(wav.array(), pos, 4, "US-ASCII");
            int length = wav.getInt(pos + 4);
            if (id.equals("fmt ")) channels = wav.getShort(pos + 10);
            if (id.equals("data")) {
                recording = new short[length / 2 / channels];
                for (int i = 0; i < recording.length; i++) recording[i] = wav.getShort(pos + 8 + 2 * i * channels);
                break;
            }
            pos += 8 + length + (length & 1);
        }
        if (recording == null || recording.length == 0) throw new IOException("No 16-bit samples in " + path);
        ShadowAudioRecord.setSourceProvider(Microphone::of);
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        lastSource = record.getAudioSource();
        if (dead) return AudioRecord.ERROR_DEAD_OBJECT;
        int count = sizeInBytes / 2;
        long due = startNanos + (position + count) * 1_000_000_000L / sampleRate;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
        out.clear();
        short[] wav = recording;
        for (int i = 0; i < count; i++, position++) {
            if (wav != null) {
                out.putShort(wav[(int) (position % wav.length)]);
            } else {
                phase += 2 * Math.PI * frequency / sampleRate;
                out.putShort((short) Math.round(AMPLITUDE * 32767 * Math.sin(phase)));
            }
        }
        return count * 2;
    }
}
