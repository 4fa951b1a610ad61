/*
 * Wraps an audio input behind the lifecycle initialize(), start(), read(), stopRecording() and
 * release(). AudioRecordSource implements it on AudioRecord, converting 8-bit, 16-bit or float PCM
 * to floats. initialize() registers the source as the single active one, releasing any other, and
 * records whether the device opened; start() refuses an unopened source. read() returns however
 * many samples one device read delivered, which may be fewer than asked, and maps device error
 * codes to SourceException subclasses.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class AudioSource {

    static class AudioRecordSource extends AudioSource {
        private final AudioRecord audioRecord;
        private ByteBuffer buf;

        AudioRecordSource(
                int audioSource, 
                int sampleRate,
                int channelConfig, 
                int audioFormat, 
                int size) {
            // Only the three encodings decoded in read() are accepted.
            if (audioFormat == AudioFormat.ENCODING_PCM_8BIT
                    || audioFormat == AudioFormat.ENCODING_PCM_16BIT
                    || audioFormat == AudioFormat.ENCODING_PCM_FLOAT)
                ;
            else 
                throw new IllegalArgumentException("Invalid audio format: " + audioFormat);
            int bytes = AudioUtils.bytesPerSample(audioFormat);

            // Configure buffer size
            int dataSize = size * bytes;
            // The buffer is the larger of the requested samples in bytes and 1.5 times the device
            // minimum passed through getBufferSize. For example, 4096 16-bit samples need 8192
            // bytes, while a minimum of 3528 becomes 5292 before getBufferSize.
            int minSize = AudioUtils.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            minSize = AudioUtils.getBufferSize(3 * minSize / 2, channelConfig, audioFormat);
            int bufferSize = Math.max(dataSize, minSize);

            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
        }
        int bytesPerSample() { return AudioUtils.bytesPerSample(audioRecord.getAudioFormat()); }
        // Hook to inspect the raw bytes read; must not change the buffer's limit
        void onRawData(ByteBuffer buf) { }
        @Override boolean openDevice() { return audioRecord.getState() == AudioRecord.STATE_INITIALIZED; }
        /**
         * Releases the recorder only if it initialized, and drops the buffer so the next read
         * allocates anew.
         */
        @Override protected synchronized void closeDevice() { 
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) { 
                audioRecord.release();
            }
            buf = null;
        }
        @Override void startRecording() { 
            audioRecord.startRecording(); 
        }
        @Override int getChannelCount() { 
            return audioRecord.getChannelCount(); 
        }
        @Override int getSampleRate() { 
            return audioRecord.getSampleRate(); 
        }
        @Override synchronized int read(
                float[] outputBuffer, int offset, int size) throws
                SourceException.BadValueException,
                SourceException.DeadObjectException,
                SourceException.SourceErrorException,
                SourceException.UninitializedSourceException,
                SourceException.UnknownSourceException {
            int bytes = bytesPerSample();
            int readSize = size * bytes;
            // The direct buffer is reused while large enough. AudioRecord writes samples in native
            // byte order, so the buffer decodes with that order.
            if (buf == null || readSize > buf.capacity()) {
                buf = ByteBuffer.allocateDirect(readSize);
                buf.order(ByteOrder.nativeOrder());
            } else {
                buf.clear();
            }
            int readResult = audioRecord.read(buf, readSize);

            // Zero also fails: it matches none of the error constants and becomes
            // UnknownSourceException with message "Unknown error: 0".
            if (readResult <= 0) {
                if (readResult == AudioRecord.ERROR_BAD_VALUE) throw new SourceException.BadValueException();
                else if (readResult == AudioRecord.ERROR_DEAD_OBJECT) throw new SourceException.DeadObjectException();
                else if (readResult == AudioRecord.ERROR_INVALID_OPERATION) throw new SourceException.UninitializedSourceException();
                else if (readResult == AudioRecord.ERROR) throw new SourceException.SourceErrorException();
                else throw new SourceException.UnknownSourceException(String.valueOf(readResult));
            }

            // The limit marks only the bytes read for onRawData, and the check stops at once if a
            // hook changes it.
            buf.limit(readResult);
            onRawData(buf);
            if (buf.limit() != readResult) throw new AssertionError("ByteBuffer.limit illegally updated in onRawData()");
            // Returns the position to 0 after the hook, which may have consumed bytes.
            buf.rewind();

            // Scales integer PCM to about -1..1: 8-bit, which is unsigned and centred at 128, by
            // 128 after re-centring, 16-bit by 32768; float samples are passed through.
            int consumedSize = readResult / bytes;
            switch (audioRecord.getAudioFormat()) {
            case AudioFormat.ENCODING_PCM_8BIT: 
                for (int i = 0, j = offset+i; i < consumedSize; i++, j++)
                    outputBuffer[j] = ((buf.get() & 0xFF) - 128) / 128f;
                break;
            case AudioFormat.ENCODING_PCM_16BIT: 
                for (int i = 0, j = offset+i; i < consumedSize; i++, j++)
                    outputBuffer[j] = buf.getShort() / 32768f;
                break;
            case AudioFormat.ENCODING_PCM_FLOAT:
                for (int i = 0, j = offset+i; i < consumedSize; i++, j++)
                    outputBuffer[j] = buf.getFloat();
                break;
            }
            buf.rewind();

            return consumedSize;
        }
        /**
         * Skips stop() when already stopped, so the repeated calls the analyzer makes reach the
         * device once per recording.
         */
        @Override void stopRecording() { 
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)
                audioRecord.stop(); 
        }
    }

    private boolean initialized = false;

    private static final Object instanceLock = new Object();
    private static AudioSource instance;
    /**
     * A different source still registered is logged as an error and released before this one
     * replaces it; re-registering the same source changes nothing.
     */
    private static void activate(AudioSource newInstance) {
        synchronized (instanceLock) {
            if (instance != null && instance != newInstance) {
                ErrorReporter.logError(new ReleasedSourceException(instance));
                instance.release();
            }
            instance = newInstance;
        }
    }
    /**
     * Clears the slot only if this source still holds it, so releasing a replaced source leaves
     * the newer one registered.
     */
    private static void deactivate(AudioSource oldInstance) {
        synchronized (instanceLock) {
            if (instance == oldInstance) instance = null;
        }
    }

    boolean initialize() {
        activate(this);
        return initialized = openDevice();
    }

    final boolean isInitialized() { return initialized; }
    /**
     * Stops recording, closes the device only if it opened, then unregisters.
     */
    final void release() { 
        stopRecording();
        if (isInitialized()) closeDevice();
        deactivate(this);
    }
    final void start() {
        if (!initialized) throw new IllegalStateException("Not initialized");
        startRecording();
    }

    abstract void startRecording();
    abstract int getChannelCount();
    abstract int getSampleRate();
    abstract int read(
            float[] outputBuffer, int offset, int size)
                    throws
                    SourceException.BadValueException,
                    SourceException.DeadObjectException,
                    SourceException.SourceErrorException,
                    SourceException.UninitializedSourceException,
                    SourceException.UnknownSourceException;
    abstract void stopRecording();
    abstract boolean openDevice();
    protected abstract void closeDevice();

    abstract static class SourceException extends Exception { 
        SourceException(String msg) { super(msg); }

        static class BadValueException extends SourceException {
            BadValueException() { super("Bad value"); }
        }
        static class DeadObjectException extends SourceException {
            DeadObjectException() { super("Dead object"); }
        }
        static class UninitializedSourceException extends SourceException {
            UninitializedSourceException() { super("Invalid operation (Not initialized)"); }
        }
        static class SourceErrorException extends SourceException {
            SourceErrorException() { super("Error"); }
        }
        static class UnknownSourceException extends SourceException {
            UnknownSourceException(String msg) { super("Unknown error: "+msg); }
        }
    }

    @SuppressWarnings("serial")
    static class ReleasedSourceException extends RuntimeException { 
        ReleasedSourceException(AudioSource instance) { 
            super(String.format("AudioGenerator(%s) has been not released", instance.toString())); 
        }
    }
}
