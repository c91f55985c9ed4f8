/*
 * Checks an adapter built from three parallel lists: store links, icon addresses and app names. It
 * must show one row per app and open a row's link with a view intent, or show a toast when nothing
 * can open that link.
 */
package independenceday.dpmaker.Adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import independenceday.dpmaker.R;

@RunWith(RobolectricTestRunner.class)
public class AppList_Adapter_splash1Test {

    @Test
    public void rowsShowTheirAppsAndOpenTheirLinks() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The three lists are matched by index, so row 1 pairs the second link, icon and name.
        list.setAdapter(new AppList_Adapter_splash1(activity,
                new ArrayList<>(Arrays.asList("market://details?id=one", "market://details?id=two")),
                new ArrayList<>(Arrays.asList("file:///icons/one.png", "file:///icons/two.png")),
                new ArrayList<>(Arrays.asList("One", "Two"))));
        activity.setContentView(list);
        // Measuring and laying out the list in a 480 by 800 area, then idling the looper, makes
        // the RecyclerView create and bind its rows so they can be inspected as children.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        assertEquals("Two", ((TextView) list.getChildAt(1).findViewById(R.id.txtname)).getText().toString());
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.imglogo)).getDrawable());

        list.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("market://details?id=two"), opened.getData());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so the link of row 0 leads to the toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        list.getChildAt(0).performClick();
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }
}
