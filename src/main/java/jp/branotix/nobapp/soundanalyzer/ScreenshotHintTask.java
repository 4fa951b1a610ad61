/*
 * Runs on the UI thread after a screenshot is saved and shows the one-time screenshot hint. Once
 * the hint is dismissed, work continues in ScreenshotResultCallback with the saved file's Uri.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.net.Uri;

class ScreenshotHintTask implements Runnable {

    final ScreenshotSaveCallback saveCallback;
    final Uri uri;

    ScreenshotHintTask(ScreenshotSaveCallback saveCallback, Uri uri) {
        this.saveCallback = saveCallback;
        this.uri = uri;
    }

    @Override
    public void run() {
        saveCallback.thread.activity.showHintOnce(
                "screenshot", R.string.hint_screenshot, true, new ScreenshotResultCallback(this));
    }

} // ScreenshotHintTask
