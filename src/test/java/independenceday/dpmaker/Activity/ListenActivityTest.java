/*
 * Robolectric tests of the listening screen: its starting layout, the ad banner that depends on a
 * network connection, the FAQ dialog behind the info icon, and the Start and Stop buttons. Start
 * must ask for the microphone and storage permissions before anything listens. It shows a
 * rationale dialog first when the system wants one, and goes straight on once all are granted.
 * Stop must restore the volume saved at Start, stop DetectionService and remove the notification.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import independenceday.dpmaker.R;
import independenceday.dpmaker.Service.DetectionService;

@RunWith(RobolectricTestRunner.class)
public class ListenActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static int visibility(ListenActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensWithStartAndBannerWhenOnline() {
        // A fresh screen shows only Start, and keeps the listening image INVISIBLE so it still
        // takes its space. The banner shows because the shadow connectivity manager has a
        // connection by default.
        ListenActivity activity = Robolectric.setupActivity(ListenActivity.class);
        assertEquals(View.VISIBLE, visibility(activity, R.id.startListeningButton));
        assertEquals(View.GONE, visibility(activity, R.id.stopListeningButton));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.listenImageView));
        assertEquals(View.VISIBLE, visibility(activity, R.id.adView));
        activity.findViewById(R.id.Iv_back_save).performClick();
        assertTrue(activity.isFinishing());

        // With no active network, a newly built screen makes the banner GONE, so the layout no
        // longer keeps its space.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity = Robolectric.setupActivity(ListenActivity.class);
        assertEquals(View.GONE, visibility(activity, R.id.adView));
    }

    @Test
    public void infoShowsFaqUntilOk() {
        ListenActivity activity = Robolectric.setupActivity(ListenActivity.class);
        // The dialog is found through ShadowDialog, since the test holds no reference to it. Its
        // title is looked up with the appcompat id because it is the support AlertDialog.
        activity.findViewById(R.id.imgInfo).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("FAQ", title.getText().toString());
        assertEquals(activity.getString(R.string.infoText), message.getText().toString());
        // OK closes the dialog. The looper then runs past five seconds, so the check below sees
        // the dialog after any delayed work has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Past the delay after which a loaded Facebook interstitial would show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void startAsksForMissingPermissionsAndStartsDetection() {
        // The order matters, because assertArrayEquals compares element by element: the screen
        // must ask for microphone, write storage and read storage in this order.
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Volume 5 is what Stop is expected to restore later, after the test changes it to 9.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ListenActivity activity = Robolectric.setupActivity(ListenActivity.class);
        activity.findViewById(R.id.startListeningButton).performClick();

        // Nothing listens before the microphone is allowed; the grant goes on with the start.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(perms, request.requestedPermissions);
        // Before any answer no service has started and Start is still shown.
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(View.VISIBLE, visibility(activity, R.id.startListeningButton));
        shadowOf(app).grantPermissions(perms);
        // Robolectric does not answer permission requests itself. The result is delivered by hand
        // with the request code the screen used, and three grants let the start go on.
        activity.onRequestPermissionsResult(request.requestCode, perms, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The service is started with the extra action=start, and the listening notification is
        // posted as id 0 with the app title.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(DetectionService.class.getName(), service.getComponent().getClassName());
        assertEquals("start", service.getStringExtra("action"));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Phone Finder By Clap", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(activity.getString(R.string.listening),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The buttons swap and the listening image appears while detection runs.
        assertEquals(View.GONE, visibility(activity, R.id.startListeningButton));
        assertEquals(View.VISIBLE, visibility(activity, R.id.stopListeningButton));
        assertEquals(View.VISIBLE, visibility(activity, R.id.listenImageView));

        // Stop without an alarm: the saved volume comes back and listening ends.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        activity.findViewById(R.id.stopListeningButton).performClick();
        // Stop restores 5, the volume read at Start, rather than the 9 set meanwhile. It then
        // stops DetectionService and cancels notification 0.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(DetectionService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0));
        assertEquals(View.VISIBLE, visibility(activity, R.id.startListeningButton));

        // With the permissions denied and a rationale wanted for the microphone, Start shows a
        // dialog instead of asking at once. The request is made only after its OK is clicked and
        // the main looper has run.
        shadowOf(app).denyPermissions(perms);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        activity = Robolectric.setupActivity(ListenActivity.class);
        activity.findViewById(R.id.startListeningButton).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(perms, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(perms);
        // Once everything is granted, a new screen starts without any request.
        activity = Robolectric.setupActivity(ListenActivity.class);
        activity.findViewById(R.id.startListeningButton).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
