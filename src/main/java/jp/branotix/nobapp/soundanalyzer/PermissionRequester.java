/*
 * Runs one runtime-permission request at a time for an Activity and routes the system's answer to
 * a PermissionCallback. requestPermission ignores new requests while the shared RequestState is
 * armed, records the request under a fresh request code, and then either reports a grant at once
 * or asks the system. The Activity passes its onRequestPermissionsResult on to this object, which
 * looks up the code and calls onGranted, onRationale or onDenied. After a rationale or a denial
 * the state stays armed until the callback calls complete, passing true to ask again for the same
 * permission.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

/**
 * Activityの権限をユーザーからリクエストするためのクラスです。 同時に扱うリクエストは一つだけです。
 */
public final class PermissionRequester {
    /**
     * One instance is shared by all requests: armed is true while a request is in flight, and
     * callback keeps the last armed request so that complete(true) can repeat it.
     */
    public static final class RequestState {
        private boolean armed = false;
        private PendingRequest callback;

        private final WeakReference<PermissionRequester> requesterRef;

        public RequestState(PermissionRequester requester) {
            this.requesterRef = new WeakReference<>(requester);
        }

        private synchronized void arm(PendingRequest callback) {
            armed = true;
            this.callback = callback;
        }

        private PermissionRequester getRequester() {
            return requesterRef.get();
        }

        public synchronized boolean isPending() {
            return armed;
        }


        public synchronized void complete(boolean restore) {
            // Disarming comes first, so the isPending check in requestPermission lets the retry
            // through.
            armed = false;
            if (restore) {
                PermissionRequester requester = getRequester();
                // The retry registers a new request code with the same permission and callback,
                // and it needs the requester to still be reachable.
                requester.requestPermission(callback.permission, callback.callback);
            }
        }
    }

    interface PermissionCallback {
        /**
         * リクエストした権限が与えられたときに呼び出されます。
         */
        void onGranted();

        /**
         * リクエストした権限が拒否されたときに呼び出されます。
         * @param state 保留中の権限リクエストの情報です。
         */
        void onDenied(RequestState state);

        /**
         * リクエストした権限で説明が必要なときに呼び出されます。
         * @param state 保留中の権限リクエストの情報です。
         */
        void onRationale(RequestState state);
    }

    /**
     * Starts at initialRequestCode and grows by one per request, so each pending entry has its own
     * key.
     */
    private int nextRequestCode;
    private final SparseArray<PendingRequest> pendingRequests = new SparseArray<>();

    private static class PendingRequest {
        final String permission;
        final PermissionCallback callback;

        PendingRequest(String permission, PermissionCallback callback) {
            this.permission = permission;
            this.callback = callback;
        }
    }

    private final WeakReference<Activity> activityRef;

    private final RequestState state = new RequestState(this);

    /**
     * <code>PermissionRequester</code>の新しいインスタンスを作成します。
     * @param activity 権限リクエスト結果の通知を受けとる<code>Activity</code>
     */
    public PermissionRequester(Activity activity) {
        this(activity, 0);
    }

    /**
     * <code>PermissionRequester</code>の新しいインスタンスを作成します。
     * @param activity 権限リクエスト結果の通知を受けとる<code>Activity</code>
     * @param initialRequestCode 最初に使うリクエストコードです。
     */
    public PermissionRequester(Activity activity, int initialRequestCode) {
        this.activityRef = new WeakReference<>(activity);
        this.nextRequestCode = initialRequestCode;
    }

    private Activity getActivity() {
        return activityRef.get();
    }

    /**
     * 新しいパーミッションのリクエストをキューに登録します。
     * @param permission リクエストしたいパーミッションの文字列です。
     * @param callback 結果の通知を受け取る<code>PermissionCallback</code>です。
     * @return このリクエストに対応するリクエストコードが返ります。
     */
    private synchronized int registerRequest(String permission, PermissionCallback callback) {
        // Post-increment: with the default start, the first request uses 0 and the next uses 1.
        int requestCode = nextRequestCode++;
        pendingRequests.append(requestCode, new PendingRequest(permission, callback));
        return requestCode;
    }

    private synchronized void handleDenied(int code) {
        // onDenied receives the shared state, which stays armed until the callback completes it.
        takePending(code).callback.onDenied(state);
    }

    private synchronized void handleGranted(int code) {
        PendingRequest request = takePending(code);
        // Clears the pending state first, so the next requestPermission call can proceed, even
        // one made by the callback.
        state.complete(false);
        request.callback.onGranted();
    }

    private synchronized void handleRationale(int code) {
        takePending(code).callback.onRationale(state);
    }

    private int checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(getActivity(), permission);
    }

    private synchronized String getPermission(int code) {
        return pendingRequests.get(code).permission;
    }

    /**
     * 保留中のリクエストを取得して削除します。
     * @param requestCode 取得・削除するリクエストのコードです。
     * @return このリクエストコードに対応する保留中のリクエストです。
     */
    private synchronized PendingRequest takePending(int requestCode) {
        PendingRequest callback = pendingRequests.get(requestCode);
        // Taking and removing in one step means each result is handled only once.
        pendingRequests.remove(requestCode);
        return callback;
    }

    /**
     * 保留中のリクエストがあるかどうかを取得します。
     * @param requestCode 調べるリクエストのコードです。
     * @return このリクエストコードに対応するリクエストが存在すればtrue。なければfalseです。
     */
    private boolean hasPending(int requestCode) {
        // hasPending and removePending are not synchronized themselves; they are called only from
        // the synchronized onRequestPermissionsResult.
        return pendingRequests.get(requestCode) != null;
    }

    /**
     * 保留中のリクエストを削除します。
     * @param requestCode 削除するリクエストのコードです。
     */
    private void removePending(int requestCode) {
        pendingRequests.remove(requestCode);
    }

    private boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    }

    /**
     * ユーザーの操作によってOSのシステムから返されたパーミッションリクエストの結果を処理します。
     * @param requestCode リクエストをするメソッド呼び出しに使われたリクエストコードです。
     * @param permissions
     * リクエストしたパーミッションの文字列です。空の配列が渡される可能性があります。
     * @param grantResults
     * 同じindexのパーミッションの結果が格納されている配列です。
     * @see PermissionRequester#requestPermission(String, PermissionCallback)
     * @see PermissionCallback
     */
    public synchronized void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted; the entry is dropped and the armed
        // state cleared, so a later request goes through.
        if (permissions.length == 0) {
            // 結果が空の場合は保留中のリクエストを破棄します。
            removePending(requestCode);
            state.complete(false);
        } else if (!hasPending(requestCode)) {
            // 未知のリクエストコードです。
            Log.i(activityRef.get().getPackageName(), "Invalid request code: " + requestCode);
        } else if ((permissions.length != 1) || (grantResults.length != 1)
            || (!permissions[0].equals(getPermission(requestCode)))) {
            // 想定外の結果です。
            throw new AssertionError("Bad permission result");
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // パーミッションが許可されたときの処理です。
            handleGranted(requestCode);
        } else if (shouldShowRationale(permissions[0])) {
            // パーミッションの説明を表示するための処理です。
            handleRationale(requestCode);
        } else {
            // denied
            handleDenied(requestCode);
        }
    }

    /**
     * 権限をユーザーに要求します。
     * @param permission 要求したい権限名です。
     * @param callback リクエスト結果の通知を受け取る<code>PermissionCallback</code>です。
     */
    public synchronized void requestPermission(String permission, PermissionCallback callback) {
        // A request made while another is armed is dropped silently, and its callback is never
        // called.
        if (state.isPending()) return;
        int requestCode = registerRequest(permission, callback);
        // The stored entry is armed, so that complete(true) can replay this exact permission and
        // callback.
        PendingRequest pending = pendingRequests.get(requestCode);
        state.arm(pending);
        if (checkPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            // When the permission is already held, onGranted runs synchronously before
            // requestPermission returns, without asking the system.
            handleGranted(requestCode);
            state.complete(false);
        } else {
            // 権限リクエスト
            ActivityCompat.requestPermissions(getActivity(), new String[] {permission}, requestCode);
        }
    }
}
