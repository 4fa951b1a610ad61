/*
 * Takes a screenshot of the analyzer off the UI thread. run checks that storage is mounted and
 * renders the views to a bitmap on the analyzer background colour. It then posts a short fade-in
 * of the root layout as visual feedback and hands the bitmap to ImageSaver as a PNG named from the
 * current date. Results come back through ScreenshotSaveCallback, which uses activity and
 * handleError.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.util.Date;

class ScreenshotThread extends Thread {

    final MainActivityBase activity;

    ScreenshotThread(MainActivityBase activity) {
        super();
        this.activity = activity;
    }

    /**
     * Shared failure path: logs the error and tells the user with a long toast.
     */
    final void handleError(Throwable e) {
        ErrorReporter.logError(e);
        Log.e("SoundAnalyzer", String.valueOf(e.getMessage()));
        activity.showToast(R.string.message_failed_to_save_screenshot, Toast.LENGTH_LONG);
    }

    private void fadeInView() {
        View view = activity.views.rootLayout;
        // Dropping the root layout to 20% opacity and animating it back to full over 500 ms
        // flashes the screen.
        view.setAlpha(0.2F);
        ViewCompat.animate(view).setDuration(500L).setListener(null).alpha(1.0F).start();
    }

    @Override
    public void run() {
        if (!ImageSaver.isStorageMounted()) {
            activity.showToast(R.string.message_external_storage_not_available, Toast.LENGTH_LONG);
            return;
        }

        int background = ContextCompat.getColor(activity, R.color.analyzer_background);
        Bitmap bitmap;
        try {
            // A failed render ends the run before anything is saved, so no bitmap needs recycling.
            bitmap = activity.views.renderBitmap(background, activity.isAnalysisRunning(), 500L);
        }
        catch (Exception e) {
            handleError(e);
            return;
        }

        activity.uiHandler.post(this::fadeInView);

        String filename = activity.screenshotNameFormat.format(new Date());
        new ImageSaver(
                activity.getApplicationContext(), activity.permissionHelper,
                Bitmap.CompressFormat.PNG, 100)
                .save(bitmap, filename, new ScreenshotSaveCallback(this, bitmap));
    }

} // ScreenshotThread
