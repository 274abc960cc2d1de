// Stands in for com.tbruyelle.rxpermissions2.RxPermissions of the RxPermissions library (not served by
// any registry): a small working replacement on RxJava 2 that asks through a headless Fragment.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {

    private static final String TAG = "RxPermissions";

    private final FragmentActivity mActivity;

    public RxPermissions(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Emits one Permission for all the given ones: granted only if every one is granted; otherwise
     * shouldShowRequestPermissionRationale tells whether any denied one may still be asked again.
     * Already granted permissions answer at once without asking the user.
     */
    public Observable<Permission> requestEachCombined(final String... permissions) {
        return Observable.create(emitter -> {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    requestFragment().request(permissions, emitter);
                    return;
                }
            }
            emitter.onNext(new Permission(true, false));
            emitter.onComplete();
        });
    }

    private RxPermissionsFragment requestFragment() {
        FragmentManager manager = mActivity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }

    /**
     * Headless fragment that owns the system permission requests and hands each answer to the
     * emitter waiting for it.
     */
    public static class RxPermissionsFragment extends Fragment {

        private final Map<Integer, ObservableEmitter<Permission>> mPending = new HashMap<>();
        private int mNextRequestCode = 1;

        @SuppressWarnings("deprecation")
        void request(String[] permissions, ObservableEmitter<Permission> emitter) {
            int requestCode = mNextRequestCode++;
            mPending.put(requestCode, emitter);
            requestPermissions(permissions, requestCode);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            ObservableEmitter<Permission> emitter = mPending.remove(requestCode);
            if (emitter == null) {
                return;
            }
            // An empty answer means the request was interrupted: nothing granted.
            boolean granted = grantResults.length > 0;
            boolean rationale = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    rationale |= shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            emitter.onNext(new Permission(granted, rationale));
            emitter.onComplete();
        }
    }
}
