/*
 * Checks the path from launch to a live spectrum: the microphone permission request on a first
 * install, the new-features dialog shown ahead of that request after an update, the explanation
 * dialog and finish after a refusal, chained permission requests, and the start/stop button. Every
 * test hears the 1000 Hz tone set up before it and launches through App, which also runs the main
 * looper; the teardown destroys whatever activity the test created.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Stays null until a test launches, so close skips teardown when App.launch itself throws.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void microphone() {
        // Microphone keeps its frequency, WAV samples and dead flag in static fields, so each test
        // resets them here before any AudioRecord is read.
        Microphone.playTone(1000f);
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void firstInstallAsksPermissionThenAnalysesTheMicrophone() {
        // Launching without the grant forces the activity to ask, and the assertion below reads
        // that request's permission.
        controller = App.launch(false);
        MainActivity activity = controller.get();
        // With no VersionManager preferences stored, this launch counts as a first install and
        // shows no dialog.
        assertNull("no new-feature dialog on a first install", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        App.answerPermission(activity, true);
        // The 1 Hz tolerance means the analysis must resolve the tone after the late grant, not
        // merely draw something.
        App.waitForPeakLabel(activity, 1000f);
        App.waitFor("fps text", () -> activity.views.fpsText.getText().toString().endsWith("fps"));
    }

    @Test
    public void updateShowsTheNewFeaturesBeforeThePermissionRequest() {
        // An older version code and a launch count make this launch look like an update; commit
        // writes them before the activity starts and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("VersionManager", Context.MODE_PRIVATE)
                .edit().putInt("VersionManager.version", 1130000).putInt("VersionManager.app_count", 3).commit();
        controller = App.launch(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.new_feature_1_14), shadowOf(dialog).getMessage().toString());
        // The permission prompt is held back until the new-features dialog is dismissed.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void refusedPermissionShowsWhyAndFinishes() {
        controller = App.launch(false);
        MainActivity activity = controller.get();
        App.answerPermission(activity, false);

        // An androidx AlertDialog is not an android.app.AlertDialog, so it is fetched through
        // ShadowDialog and its message is read from the android.R.id.message view.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_message_permissionIsRejected),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestsGoOnAfterAnInterruptedRequestAndFromAGrant() {
        controller = App.launch(false);
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Empty result arrays mimic an interrupted request, and the rest of the test checks that
        // later requests still go through.
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);

        // Both permissions are granted up front, so each request below can succeed without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionRequester requester = activity.permissionHelper;
        List<String> grants = new ArrayList<>();
        // The write request is made from inside the record grant callback, so the requester must
        // accept a new request while still delivering the first.
        requester.requestPermission(Manifest.permission.RECORD_AUDIO, noting(grants, "record",
                () -> requester.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, noting(grants, "write", null))));
        // No looper run happens in between, so both callbacks must run inside the
        // requestPermission calls, record first.
        assertEquals(Arrays.asList("record", "write"), grants);
    }

    /** Notes each grant; then, if any, runs after it. */
    private static PermissionRequester.PermissionCallback noting(List<String> grants, String name, Runnable then) {
        // onDenied and onRationale record nothing, so any refusal leaves a name out and fails the
        // list check; a null then ends the chain.
        return new PermissionRequester.PermissionCallback() {
            @Override
            public void onGranted() {
                grants.add(name);
                if (then != null) then.run();
            }

            @Override
            public void onDenied(PermissionRequester.RequestState state) {
            }

            @Override
            public void onRationale(PermissionRequester.RequestState state) {
            }
        };
    }

    @Test
    public void startStopButtonPausesAndResumes() {
        controller = App.launch(true);
        MainActivity activity = controller.get();
        App.waitForPeakLabel(activity, 1000f);
        String pause = activity.getString(R.string.desc_pause_button), start = activity.getString(R.string.desc_start_button);
        assertEquals(pause, activity.views.startStopButton.getContentDescription());

        activity.views.startStopButton.performClick();
        // The content description is the only state read; it is polled until it shows the start
        // text.
        App.waitFor("stopped", () -> start.equals(activity.views.startStopButton.getContentDescription()));
        // The field is volatile and read on every buffer, so the tone becomes 2000 Hz immediately
        // while the analysis is stopped.
        Microphone.frequency = 2000f;
        App.idle();
        // No label may come within 5 Hz of 2000, which shows that the stopped view still draws the
        // 1000 Hz spectrum.
        assertTrue("a paused view keeps its spectrum", App.peakLabels(activity).stream().noneMatch(f -> Math.abs(f - 2000) < 5));

        activity.views.startStopButton.performClick();
        // A label at the new tone proves that the analysis restarted and reads fresh audio.
        App.waitForPeakLabel(activity, 2000f);
        assertEquals(pause, activity.views.startStopButton.getContentDescription());
    }
}
