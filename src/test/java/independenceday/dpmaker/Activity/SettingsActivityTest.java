/*
 * Checks that the settings screen, opened from the listening screen, writes its choices into
 * ListenActivity's static fields: vibration, notifications, maximum volume and ringtone. Turning
 * notifications on posts a not-listening notification, and turning them off removes it. A
 * cancelled ringtone picker keeps the earlier choice.
 */
package independenceday.dpmaker.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import independenceday.dpmaker.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * These flags are static on ListenActivity, so they are set back to true after each test;
     * otherwise later tests would see the values switched here.
     */
    @After
    public void restoreSettings() {
        ListenActivity.vibrationEnabled = true;
        ListenActivity.showNotification = true;
    }

    @Test
    public void settingsShowAndSwitchWhatTheAlarmUses() {
        ListenActivity listen = Robolectric.setupActivity(ListenActivity.class);
        listen.findViewById(R.id.imgSetting).performClick();
        // The settings screen is built from the intent the listening screen started, so it gets
        // whatever that intent carries.
        Intent opened = shadowOf(listen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        CheckBox vibration = settings.findViewById(R.id.enableVibrationCheckbox);
        assertTrue(vibration.isChecked());
        vibration.performClick();
        assertFalse(ListenActivity.vibrationEnabled);

        CheckBox notification = settings.findViewById(R.id.showNotificationsCheckbox);
        // The box starts checked, because restoreSettings leaves showNotification true. The first
        // click turns it off, the second turns it back on and posts notification 0, and the third
        // removes it again.
        notification.performClick();
        assertFalse(ListenActivity.showNotification);
        notification.performClick();
        assertTrue(ListenActivity.showNotification);
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("Clap! Phone Finder", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Not listening", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification.performClick();
        assertNull(shadowOf(notifications).getNotification(0));

        ((SeekBar) settings.findViewById(R.id.soundVolumeSeekBar)).setProgress(4);
        // setProgress alone is enough to change ListenActivity.maxVolume, so the seek bar's
        // listener does not require a change made by the user.
        assertEquals(4, ListenActivity.maxVolume);

        settings.findViewById(R.id.Iv_back_save).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void pickedRingtoneBecomesTheAlarmSoundAndCancelKeepsIt() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.chooseSoundFileButton).performClick();
        // The sound button starts the system ringtone picker for a result. receiveResult then
        // hands the screen a result the way the picker would.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked, ListenActivity.ringtoneUri);
        // A cancelled pick carries no data and must leave the earlier ringtone in place.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(picked, ListenActivity.ringtoneUri);
    }
}
