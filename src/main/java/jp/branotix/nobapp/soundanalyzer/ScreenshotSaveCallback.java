/*
 * Receives the result of saving a screenshot bitmap. On an error or a denied permission it
 * recycles the bitmap and reports the problem. On success it posts a ScreenshotHintTask to the UI
 * handler, and the bitmap is recycled later, after the thumbnail is made.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

class ScreenshotSaveCallback implements ImageSaver.SaveCallback {

    final Bitmap bitmap;
    final ScreenshotThread thread;

    ScreenshotSaveCallback(ScreenshotThread thread, Bitmap bitmap) {
        this.thread = thread;
        this.bitmap = bitmap;
    }

    @Override
    public void onError(Exception e) {
        bitmap.recycle();
        thread.handleError(e);
    }

    @Override
    public void onPermissionDenied() {
        bitmap.recycle();
        thread.activity.showToast(R.string.message_external_storage_permission_denied, Toast.LENGTH_LONG);
    }

    @Override
    public void onSaved(Uri uri) {
        // The bitmap is not recycled here because the thumbnail step still needs it.
        thread.activity.uiHandler.post(new ScreenshotHintTask(this, uri));
    }

} // ScreenshotSaveCallback
