/*
 * Finishes a saved screenshot after the hint closes. If the user did not interact with the hint, a
 * toast confirms the save; a thumbnail of the bitmap is then shown with the file's Uri.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.graphics.drawable.Drawable;
import android.widget.Toast;

class ScreenshotResultCallback implements MainActivityBase.OnHintDismissed {

    final ScreenshotHintTask hintTask;

    ScreenshotResultCallback(ScreenshotHintTask hintTask) {
        this.hintTask = hintTask;
    }

    @Override
    public void onResult(boolean userInteracted) {
        if (!userInteracted) {
            hintTask.saveCallback.thread.activity.showToast(R.string.message_saved_screenshot, Toast.LENGTH_SHORT);
        }
        ScreenshotSaveCallback saveCallback = hintTask.saveCallback;
        Drawable icon = saveCallback.thread.activity.makeThumbnail(saveCallback.bitmap);
        // The thumbnail is built first because recycling frees the bitmap's pixels, and the bitmap
        // cannot be used afterwards.
        hintTask.saveCallback.bitmap.recycle();
        hintTask.saveCallback.thread.activity.showScreenshotThumbnail(icon, hintTask.uri);
    }

} // ScreenshotResultCallback
