package independenceday.dpmaker.Service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Microphone input for tests: each AudioRecord read is one frame whose peak is the next one of
 * the script; quiet frames follow its end.
 */
public class FedAudio implements ShadowAudioRecord.AudioRecordSource {
    public static final short QUIET = 300;
    public static final short LOUD = 20000;

    final AtomicInteger reads = new AtomicInteger();
    private final short[] peaks;

    private FedAudio(short[] peaks) {
        this.peaks = peaks;
    }

    public static FedAudio play(short... peaks) {
        FedAudio audio = new FedAudio(peaks);
        ShadowAudioRecord.setSource(audio);
        return audio;
    }

    /** Quiet frames, a burst of two loud ones, quiet again. */
    public static FedAudio playClap() {
        return play(QUIET, QUIET, QUIET, QUIET, QUIET, QUIET, LOUD, LOUD, QUIET, QUIET, QUIET);
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
        int frame = reads.getAndIncrement();
        Arrays.fill(data, offset, offset + size, (short) 0);
        data[offset + size / 2] = frame < peaks.length ? peaks[frame] : QUIET;
        return size;
    }

    /**
     * Runs the main looper until done says so, or until the whole script has been read and judged.
     * Returns what done says then.
     */
    public boolean runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            boolean played = reads.get() > peaks.length;
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call() || played) {
                return done.call();
            }
            Thread.sleep(5);
        }
        fail("the script was not read");
        return false;
    }

    /** True when nothing reads the microphone any more. */
    public boolean stopped() throws InterruptedException {
        Thread.sleep(50);
        int before = reads.get();
        Thread.sleep(100);
        return reads.get() == before;
    }
}
