/*
 * Saves a Bitmap to shared storage and reports the outcome through SaveCallback. save is the entry
 * point. Below Android 10 (Q) it first asks PermissionRequester for WRITE_EXTERNAL_STORAGE and,
 * once that is granted, writes a file into a public directory through saveToFile. From Q on it
 * skips the permission step and inserts a MediaStore row through saveToMediaStore. Both paths
 * encode with the format and quality fixed at construction and build the file name from
 * extensionOf, and both read the weakly held Context, so that Context must still be alive when a
 * save runs.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Bitmapの画像をストレージに保存するためのユーティリティクラスです。
 */
final class ImageSaver {
    /**
     * 保存の結果の通知を受け取るためのコールバック用のインターフェースです。
     */
    interface SaveCallback {
        /**
         * 画像の保存が成功したときに呼ばれます。
         * @param uri 保存した画像を表すURIです。
         */
        void onSaved(Uri uri);

        /**
         * 画像の保存でエラーが発生したときに呼ばれます。
         * @param ex 発生した例外です。
         */
        void onError(Exception ex);

        /**
         * ストレージへの書き込みの権限が許可されなかった場合に呼ばれます。
         */
        void onPermissionDenied();
    }

    /**
     * 画像の保存に使う<code>Context</code>です。
     */
    private final WeakReference<Context> contextRef;

    /**
     * 画像のフォーマットです。
     */
    private final Bitmap.CompressFormat format;

    /**
     * 画像の品質です。
     */
    private final int quality;

    /**
     * 画像の保存の権限をユーザーリクエストする<code>PermissionRequester</code>です。
     */
    private final PermissionRequester permissionRequester;

    /**
     * <code>ImageSaver</code>の新しいインスタンスを作成します。
     * @param context 画像の保存に使う<code>Context</code>です。
     * @param requester 権限のリクエストに使う<code>PermissionRequester</code>です。
     * @param format 画像のフォーマットです。
     * @param quality 画像の品質です。
     */
    ImageSaver(Context context, PermissionRequester requester, Bitmap.CompressFormat format, int quality) {
        // Held weakly so the saver does not keep the Context alive; every later contextRef.get()
        // relies on the Context still being reachable.
        this.contextRef = new WeakReference<>(context);
        this.permissionRequester = requester;
        this.format = format;
        // Passed unchanged to Bitmap.compress, which takes 0 to 100 and ignores the value for
        // lossless formats such as PNG.
        this.quality = quality;
    }

    /**
     * MediaStoreに画像を保存します。
     * @param image 保存する画像です。
     * @param name 画像の名前です.
     * @return 保存した画像を表すURIを返します。
     * @throws IOException ファイルIOのエラーが発生した場合です。
     */
    private Uri saveToMediaStore(Bitmap image, String name) throws IOException {
        String ext = extensionOf(format);
        // For example, name "spectrum" with PNG gives "spectrum.png"; Locale.US keeps the
        // formatting independent of the device language.
        String fileName = String.format(Locale.US, "%s.%s", name, ext);

        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        // extensionOf gives "jpg" for JPEG, but the MIME type must read image/jpeg, hence the
        // special case; PNG and WebP map straight to image/png and image/webp.
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/" + (format == Bitmap.CompressFormat.JPEG ? "jpeg" : ext));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later the row starts out pending, so other apps do not see a half-written
            // image until IS_PENDING is set back to 0 below.
            v.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        ContentResolver resolver = contextRef.get().getContentResolver();
        // Q and later insert into the primary external volume, and older releases use the legacy
        // external volume name.
        Uri uri = resolver
            .insert((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), v);
        OutputStream os = resolver.openOutputStream(uri);
        // compress reports failure by returning false rather than by throwing, so the stream is
        // closed before the result is checked.
        boolean result = image.compress(format, quality, os);
        os.close();

        // save catches this RuntimeException together with IOException and hands it to onError.
        if (!result) throw new RuntimeException("Cannot compress image");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing v means the update sends only IS_PENDING and leaves the name and type as
            // they were inserted.
            v.clear();
            v.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, v, null, null);
        }

        return uri;
    }

    /**
     * 外部ストレージの共有ディレクトリに画像を保存します。
     * このメソッドはAndroid 10より前のバージョンで使用され、WRITE_EXTERNAL_STORAGE権限が必要となります。
     * @param image 保存する画像です。
     * @param name 画像の名前です.
     * @return 画像のFileをコンテントプロバイダを通して表すURIを返します。
     * @throws IOException ファイルIOのエラーが発生した場合です。
     */
    private Uri saveToFile(Bitmap image, String name) throws IOException {
        // mkdir below creates only this one directory level under the public external storage
        // root.
        File dir = Environment.getExternalStoragePublicDirectory("SoundAnalyzer");
        if (!dir.exists() && !dir.mkdir()) throw new RuntimeException("Cannot create directory");
        // This catches the case where the path already exists as a plain file.
        if (!dir.isDirectory()) throw new RuntimeException("Cannot create directory");

        String ext = extensionOf(format);
        String fileName = String.format(Locale.US, "%s.%s", name, ext);
        File outFile = new File(dir, fileName);
        // Picks the first free name: if "spectrum.png" exists it tries "spectrum_1.png", then
        // "spectrum_2.png", and so on.
        for (int i = 1; outFile.exists(); i++) {
            outFile = new File(dir, String.format(Locale.US, "%s_%d.%s", name, i, ext));
        }
        // createNewFile returns false if a file with this name appeared after the check, and that
        // case is reported as an error.
        if (!outFile.createNewFile()) throw new RuntimeException("Cannot create file");

        OutputStream os = new FileOutputStream(outFile);
        boolean result = image.compress(format, quality, os);
        os.close();
        if (!result) throw new RuntimeException("Cannot compress image");

        // The URI handed to the callback is a FileProvider content URI, so this authority must
        // match the provider declared for the app.
        Uri uri = FileProvider.getUriForFile(contextRef.get(),
            "com.example.soundanalyzer.fileProvider", outFile);
        {
            // Both the broadcast and scanFile below ask the media scanner to index the new file,
            // the second by path and MIME type.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            contextRef.get().sendBroadcast(intent);
        }
        MediaScannerConnection.scanFile(contextRef.get(), new String [] {outFile.getPath()},
            new String [] {"image/" + ext}, null);
        return uri;
    }

    /**
     * 画像の形式からファイルの拡張子を取得します。
     * @param format 画像のフォーマットです。
     * @return ファイルの拡張子の文字列です。
     */
    private String extensionOf(Bitmap.CompressFormat format) {
        // Both WebP variants share one extension; any other format ends in AssertionError, which
        // save does not catch because it is an Error.
        switch (format) {
            case PNG:
                return "png";
            case JPEG:
                return "jpg";
            case WEBP_LOSSLESS:
            case WEBP_LOSSY:
                return "webp";
            default:
                throw new AssertionError();
        }
    }

    /**
     * ストレージがマウントされているかどうかを取得します。
     * @return マウントされている場合trueが返ります。
     */
    static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * 画像をストレージに保存します。
     * @param bitmap 保存する画像です。
     * @param fileName 保存するファイルの名前です。
     * @param callback 保存の要求の結果の通知を受け取る<code>SaveCallback</code>です。
     */
    void save(Bitmap bitmap, String fileName, SaveCallback callback) {
        // The actual writing happens only in onGranted, either after the permission result arrives
        // or at once on Q and later.
        PermissionRequester.PermissionCallback p = new PermissionRequester.PermissionCallback() {
            @Override
            public void onGranted() {
                try {
                    // The same version test as below picks the file path or the MediaStore path,
                    // so each path runs only on the releases it was written for.
                    Uri uri = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        ? saveToFile(bitmap, fileName)
                        : saveToMediaStore(bitmap, fileName);
                    callback.onSaved(uri);
                } catch (IOException | RuntimeException e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onDenied(PermissionRequester.RequestState requestState) {
                // Denial and rationale both report denial and complete the state with false, so
                // the requester accepts new requests; no rationale is shown to the user.
                callback.onPermissionDenied();
                requestState.complete(false);
            }

            @Override
            public void onRationale(PermissionRequester.RequestState state) {
                callback.onPermissionDenied();
                state.complete(false);
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionRequester.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, p);
        } else {
            // No permission is needed from Q on, so the save runs synchronously on the calling
            // thread and the callback fires before save returns.
            p.onGranted();
        }
    }
}
