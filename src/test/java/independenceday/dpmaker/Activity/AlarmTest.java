/*
 * Drives the whole alarm cycle on Robolectric. The screen starts DetectionService, FedAudio feeds
 * a clap to its microphone, and the test checks the volume, vibration, looping ringtone, torch,
 * status text and notification. Reopening the screen from that notification must undo each of
 * these and stop the service. A second clap on the new screen must then ring again. The
 * before-method prepares the ringtone, flash, volume and permission, and every service built here
 * is kept so the after-method can destroy it.
 */
package independenceday.dpmaker.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import independenceday.dpmaker.R;
import independenceday.dpmaker.Service.DetectionService;
import independenceday.dpmaker.Service.FedAudio;

/** Start, a clap heard by the service, the alarm, and reopening the app from its notification. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final Vibrator vibrator = app.getSystemService(Vibrator.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Every service controller built by startAndClap, kept so destroyServices can destroy each one
     * after the test.
     */
    private final List<ServiceController<DetectionService>> services = new ArrayList<>();

    @Before
    public void ringtoneAndFlash() {
        // The singleton outlives a test, and with it the receivers of screens that earlier tests
        // left open.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The ringtone is registered as the system default, and the shadow player is told it is a
        // 5000 ms clip that prepares with no delay. Without that media info the shadow player
        // rejects the data source.
        Uri ringtone = Uri.parse("content://media/internal/audio/media/3");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Reporting a flash gives the torch check below a flash to use. Volume 5 is the value
        // reopening must restore, and the granted microphone permission lets Start go straight to
        // the service.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void destroyServices() {
        for (ServiceController<DetectionService> service : services) {
            service.destroy();
        }
    }

    /** Taps Start and runs the service from the intent that the screen sent, until a clap. */
    private void startAndClap(ListenActivity activity) throws Exception {
        // The intent the screen sent is taken first. The clap script is installed before the
        // service is created, so the service's recorder reads from it from the first frame.
        activity.findViewById(R.id.startListeningButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedService();
        FedAudio clap = FedAudio.playClap();
        services.add(Robolectric.buildService(DetectionService.class, intent).create().startCommand(0, 1));
        // The screen beginning to finish is taken as the sign that the clap was handled. If the
        // script runs out first, runUntil returns false and the assertion fails.
        assertTrue(clap.runUntil(activity::isFinishing));
    }

    @Test
    public void clapRingsUntilTheAppIsReopened() throws Exception {
        ActivityController<ListenActivity> first = Robolectric.buildActivity(ListenActivity.class).setup();
        // As after a visit to the settings screen.
        first.pause().resume();
        startAndClap(first.get());
        // The alarm raises music to the configured maximum. The vibration pattern waits 0 ms,
        // buzzes 500 ms and pauses 1000 ms, and repeat index 0 loops it from the start.
        assertEquals(ListenActivity.maxVolume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[]{0, 500, 1000}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
        assertTrue(ListenActivity.mediaPlayer.isPlaying());
        assertTrue(ListenActivity.mediaPlayer.isLooping());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ListenActivity.cam.getParameters().getFlashMode());
        TextView status = first.get().findViewById(R.id.statusTextView);
        assertEquals("Clap Detected!", status.getText().toString());
        // Notification id 0 now offers to stop the alarm, and its content intent is reused below
        // to reopen the app.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.stopAlarm),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The player and camera are kept before the screen goes, because reopening clears the
        // static references and the checks below need the old objects.
        MediaPlayer player = ListenActivity.mediaPlayer;
        Camera torch = ListenActivity.cam;
        first.destroy();
        // No ringtone for the next alarm, which must not reuse the released player: a real one
        // throws on any call.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);
        // Reopening goes through the notification's saved intent, the path a user takes by tapping
        // it.
        ActivityController<ListenActivity> second = Robolectric.buildActivity(ListenActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();

        // Reopening must undo each effect: the notification is gone and the volume is back to the
        // 5 set before Start. The service is stopped, the vibration cancelled, the player released
        // (END state) and the torch released, and the alarm flag is cleared.
        assertNull(shadowOf(notifications).getNotification(0));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(DetectionService.class.getName(),
                shadowOf(second.get()).getNextStoppedService().getComponent().getClassName());
        status = second.get().findViewById(R.id.statusTextView);
        assertEquals("You Found Me!", status.getText().toString());
        assertTrue(shadowOf(vibrator).isCancelled());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(torch).isReleased());
        assertNull(ListenActivity.cam);
        assertFalse(ListenActivity.alarmActive);

        // The reopened screen alone handles the next clap.
        startAndClap(second.get());
        // The second alarm vibrates again, and Stop on the reopened screen ends it.
        assertTrue(shadowOf(vibrator).isVibrating());
        second.get().findViewById(R.id.stopListeningButton).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
