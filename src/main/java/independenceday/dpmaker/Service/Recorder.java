package independenceday.dpmaker.Service;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone as mono 16-bit PCM from startRecording until stopRecording.
 */
public class Recorder {

    static final int SAMPLE_RATE = 44100;
    /**
     * Samples in one frame that DetectorThread reads and judges at a time, about 23 ms.
     */
    static final int FRAME_SIZE = 1024;

    private volatile AudioRecord audioRecord;

    public void startRecording() {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, FRAME_SIZE * 4));
        // Without the microphone permission the record stays uninitialized and cannot start;
        // its reads then fail and end the detector.
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();
        }
    }

    public void stopRecording() {
        if (audioRecord != null) {
            // release() stops a running record first.
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Reads up to one frame into buffer; returns the number of samples read, or a negative
     * AudioRecord error code, also when not recording.
     */
    int read(short[] buffer) {
        AudioRecord record = audioRecord;
        return record == null ? AudioRecord.ERROR_INVALID_OPERATION : record.read(buffer, 0, buffer.length);
    }
}
