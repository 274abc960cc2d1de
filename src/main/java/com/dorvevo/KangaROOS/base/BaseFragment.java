package com.dorvevo.KangaROOS.base;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Base of every page: the tips dialog of the hosting BaseActivity and the music permission check.
 */
public class BaseFragment extends Fragment {

    public void showTipsDialog(int tip, DialogInterface.OnClickListener negative,
                               DialogInterface.OnClickListener positive) {
        ((BaseActivity) getActivity()).showTipsDialog(tip, negative, positive, true);
    }

    public void showTipsDialog(String tip, DialogInterface.OnClickListener negative,
                               DialogInterface.OnClickListener positive) {
        ((BaseActivity) getActivity()).showTipsDialog(tip, negative, positive);
    }

    /**
     * The same three permissions MusicFragment asks for: storage to find and play songs and the
     * microphone for the rhythm.
     */
    public boolean hasMusicPermission() {
        return isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
                && isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && isGranted(Manifest.permission.RECORD_AUDIO);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
