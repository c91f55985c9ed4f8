package independenceday.dpmaker.Service;

/**
 * Reads the recorder frame by frame on its own thread and reports a clap: a short, loud burst
 * over a quieter background. Quiet or steady input reports nothing.
 */
public class DetectorThread extends Thread {

    public interface OnClapListener {
        void onClap();
    }

    /**
     * A frame is loud when its peak is at least this (of 32767) and RATIO times the background.
     */
    static final int MIN_PEAK = 10000;
    static final int RATIO = 3;
    /**
     * A burst longer than this many frames (about 0.2 s) is steady sound, not a clap.
     */
    static final int MAX_BURST_FRAMES = 8;

    private final Recorder recorder;
    private volatile OnClapListener onClapListener;
    private volatile boolean running = true;

    public DetectorThread(Recorder recorder) {
        this.recorder = recorder;
    }

    public void setOnClapListener(OnClapListener onClapListener) {
        this.onClapListener = onClapListener;
    }

    public void stopDetection() {
        running = false;
    }

    @Override
    public void run() {
        short[] buffer = new short[Recorder.FRAME_SIZE];
        double background = 0;
        int burstFrames = 0;
        while (running) {
            int read = recorder.read(buffer);
            if (read < 0) {
                break;
            }
            int peak = 0;
            for (int i = 0; i < read; i++) {
                peak = Math.max(peak, Math.abs(buffer[i]));
            }
            boolean loud = peak >= MIN_PEAK && peak >= RATIO * background;
            if (loud) {
                burstFrames++;
            } else {
                OnClapListener listener = onClapListener;
                if (burstFrames > 0 && burstFrames <= MAX_BURST_FRAMES && running && listener != null) {
                    listener.onClap();
                }
                burstFrames = 0;
            }
            // Quiet frames, and the frames of a sound too long to be a clap, make up the background.
            if (!loud || burstFrames > MAX_BURST_FRAMES) {
                background = background * 0.9 + peak * 0.1;
            }
        }
    }
}
