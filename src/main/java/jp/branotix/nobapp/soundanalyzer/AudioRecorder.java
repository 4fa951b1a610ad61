package jp.branotix.nobapp.soundanalyzer;

/**
 * Remembers the audio settings chosen for the microphone and opens a new AudioRecord source with
 * them each time the analysis starts.
 */
class AudioRecorder {
    private final int source;
    private final int sampleRate;
    private final int channelConfig;
    private final int encoding;
    private final int frameSize;

    private AudioRecorder(int source, int sampleRate, int channelConfig, int encoding, int frameSize) {
        this.source = source;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.encoding = encoding;
        this.frameSize = frameSize;
    }

    static AudioRecorder create(int source, int sampleRate, int channelConfig, int encoding, int frameSize) {
        return new AudioRecorder(source, sampleRate, channelConfig, encoding, frameSize);
    }

    AudioSource open() {
        return new AudioSource.AudioRecordSource(source, sampleRate, channelConfig, encoding, frameSize);
    }
}
