/*
 * Drives the screenshot button of a MainActivity started through App.launchHearing(1000f), with
 * Robolectric standing in for storage and the media store. A tap writes a PNG to a content URI
 * whose stream the shadow content resolver captures, then shows a hint dialog that can be
 * silenced; after that, a thumbnail opens the saved image. A long press offers delayed shots, and
 * a tap cancels their countdown. Each test gets a fresh activity from launch, and close tears it
 * down.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.branotix.nobapp.soundanalyzer.view.CountDownTimerView;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // The storage is the host's: Robolectric reports it mounted when asked to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = App.launchHearing(1000f);
        activity = controller.get();
    }

    @After
    public void close() {
        // Running the whole lifecycle down to destroy ends each test's activity, so the next
        // test's launch starts clean.
        controller.pause().stop().destroy();
    }

    @Test
    public void buttonSavesAPngHintsOnceAndTheThumbnailOpensAViewer() {
        // The media store is the host's: Robolectric's content resolver takes the insert.
        ShadowContentResolver resolver = shadowOf(activity.getApplicationContext().getContentResolver());
        Uri uri = Uri.parse("content://media/external_primary/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Bytes written to this URI land in png, and the viewer intent checked below must carry
        // the same URI, so the save and the thumbnail both refer to this one image.
        resolver.registerOutputStream(uri, png);

        activity.views.screenshotButton.performClick();
        App.waitFor("the hint", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        byte[] bytes = png.toByteArray();
        // A PNG begins with the byte 0x89 followed by the letters P, N and G, so indices 1 to 3
        // are checked, and the length must exceed the eight-byte signature.
        assertTrue(bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G');
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox neverAgain = hint.findViewById(R.id.checkNeverShowHint);
        // Ticking this box before OK is what makes the second save, at the end, finish with a
        // toast and no hint.
        neverAgain.setChecked(true);
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK click posted, which is where the thumbnail becomes visible.
        App.idle();
        assertEquals(View.VISIBLE, activity.views.screenshotThumbnail.getVisibility());

        activity.views.screenshotThumbnail.performClick();
        // The shadow records the intent the click tried to start, so no viewer app has to exist.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(uri, viewer.getData());

        activity.views.screenshotButton.performClick();
        // With the hint silenced, the saved message in the latest toast is the only sign that the
        // second save completed.
        App.waitFor("the saved toast without a hint", () ->
                activity.getString(R.string.message_saved_screenshot).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void longPressOffersDelaysWhoseCountdownATapCancels() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The test relies on the menu item ids being the delay in seconds, e.g. id 5 titled with
        // the format string filled with 5.
        activity.views.screenshotButton.createContextMenu(menu);
        assertEquals(activity.getString(R.string.format_screenshot_delay_time, 5), menu.findItem(5).getTitle().toString());
        MenuItem threeSeconds = menu.findItem(3);
        activity.onContextItemSelected(threeSeconds);
        assertEquals(View.VISIBLE, activity.views.countDownView.getVisibility());

        assertTrue(activity.views.countDownView.isRunning());
        // Tapping a running countdown cancels the shot: the view goes GONE and the canceled toast
        // appears once the looper idles.
        activity.views.countDownView.performClick();
        App.idle();
        assertEquals(View.GONE, activity.views.countDownView.getVisibility());
        assertEquals(activity.getString(R.string.message_screenshot_canceled), ShadowToast.getTextOfLatestToast());

        List<String> ends = new ArrayList<>();
        CountDownTimerView countDown = activity.views.countDownView;
        // The second start is issued from inside the first countdown's onFinished, so this checks
        // that a countdown can be restarted from its own finish callback; ends must read first,
        // then again.
        countDown.start(1, counting(ends, "first", () -> countDown.start(1, counting(ends, "again", null))));
        // 2200 ms of idling has to cover both countdowns back to back.
        App.idleFor(2200);
        assertEquals(Arrays.asList("first", "again"), ends);
    }

    /** Notes each finish; then, if any, runs after it. */
    private static CountDownTimerView.CountDownListener counting(List<String> ends, String name, Runnable then) {
        return new CountDownTimerView.CountDownListener() {
            // Cancellations are not recorded, so ends lists only finished countdowns, in the order
            // they finished.
            @Override
            public void onCancelled() {
            }

            @Override
            public void onFinished() {
                ends.add(name);
                if (then != null) then.run();
            }
        };
    }
}
