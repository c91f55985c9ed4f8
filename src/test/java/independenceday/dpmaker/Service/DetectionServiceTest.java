/*
 * Runs DetectionService on scripted microphone input from FedAudio and counts the Clap broadcasts
 * it sends through LocalBroadcastManager. A scripted clap must be broadcast once and end the
 * reading. Quiet, steady or only slightly louder input must send nothing. A stop command or
 * destroying the service must end the reading, and stop also releases the torch held in
 * ListenActivity.cam.
 */
package independenceday.dpmaker.Service;

import static independenceday.dpmaker.Service.FedAudio.LOUD;
import static independenceday.dpmaker.Service.FedAudio.QUIET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import independenceday.dpmaker.Activity.ListenActivity;

@RunWith(RobolectricTestRunner.class)
public class DetectionServiceTest {

    private final List<Intent> claps = new ArrayList<>();
    private final List<ServiceController<DetectionService>> services = new ArrayList<>();

    @Before
    public void listenForClaps() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        claps.add(intent);
                    }
                }, new IntentFilter("Clap"));
    }

    @After
    public void destroyServices() {
        for (ServiceController<DetectionService> service : services) {
            service.destroy();
        }
    }

    /**
     * Starts the service with the given action extra, or none for null. Each controller's start id
     * is its position in the list (1, 2, …), and every controller is kept for destroyServices.
     */
    private ServiceController<DetectionService> start(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetectionService.class);
        if (action != null) {
            intent.putExtra("action", action);
        }
        ServiceController<DetectionService> service = Robolectric.buildService(DetectionService.class, intent);
        services.add(service);
        return service.create().startCommand(0, services.size());
    }

    /**
     * True once a clap has been broadcast; false if the whole script was read and judged without
     * one.
     */
    private boolean heard(FedAudio audio) throws Exception {
        return audio.runUntil(() -> !claps.isEmpty());
    }

    @Test
    public void clapIsBroadcastOnceAndEndsDetection() throws Exception {
        // Six quiet frames of 300 build the background to about 141, so each 20000 frame is loud:
        // at least 10000 and more than 3 × 141. The two-frame burst ends at the next quiet frame,
        // within the limit of 8, which gives exactly one clap.
        FedAudio audio = FedAudio.playClap();
        start("start");
        assertTrue(heard(audio));
        assertTrue(audio.stopped());
        assertEquals(1, claps.size());
    }

    @Test
    public void quietSteadyOrSmallRisesAreNoClaps() throws Exception {
        // steady holds 30 loud frames, past the burst limit of 8, so its end is no clap.
        // smallRise's 9000 frames never reach 10000 and lift the background to about 8600, so its
        // two 20000 frames fall short of three times that.
        short[] quiet = new short[40];
        Arrays.fill(quiet, QUIET);
        short[] steady = quiet.clone();
        Arrays.fill(steady, 5, 35, LOUD);
        short[] smallRise = new short[40];
        Arrays.fill(smallRise, (short) 9000);
        smallRise[30] = smallRise[31] = LOUD;
        for (short[] script : new short[][]{quiet, steady, smallRise}) {
            FedAudio audio = FedAudio.play(script);
            ServiceController<DetectionService> service = start("start");
            assertFalse(heard(audio));
            // Destroying stops that service's reads, as the last test checks, so each script is
            // judged by a detector of its own.
            service.destroy();
        }
    }

    @Test
    public void stopEndsDetectionAndReleasesTheTorch() throws Exception {
        // With an empty script every frame is quiet, so only the stop command can end the reading.
        FedAudio audio = FedAudio.play();
        ServiceController<DetectionService> service = start("start");
        Camera torch = Camera.open();
        ListenActivity.cam = torch;

        // The stop command reaches the running service through the same controller with a new
        // start id.
        service.withIntent(new Intent().putExtra("action", "stop")).startCommand(0, 9);

        assertTrue(audio.stopped());
        assertNull(ListenActivity.cam);
        assertTrue(shadowOf(torch).isReleased());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startWithoutExtrasDetectsAndDestroyStops() throws Exception {
        FedAudio audio = FedAudio.play();
        ServiceController<DetectionService> service = start(null);
        assertFalse(audio.stopped());
        service.destroy();
        assertTrue(audio.stopped());
    }
}
