package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.R;

import java.util.Map;

/**
 * Base of the main screen's fragments. The host keeps its fragments in a map by key; a fragment
 * knows its own key and the one Back returns to.
 */
public class BaseFragment extends Fragment {

    public EllaZoBaseActivity activity;
    public EllaZoBaseActivity baseActivity;
    public LoaderManager loaderManager;

    public int fragmentId = -1;
    public int nextFragmentId = -1;
    public int nextFragmentKey = -1;
    public boolean removeOnPop;

    long lastClickTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (EllaZoBaseActivity) getActivity();
        baseActivity = activity;
        loaderManager = getLoaderManager();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * False while the last accepted click is less than intervalMs old.
     */
    public boolean canClick(int intervalMs) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < intervalMs) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * Shows the account's picture in the view's user_avatar_image, when it has one.
     */
    public void setAvatar(View parent, byte[] avatar) {
        ImageView image = (ImageView) parent.findViewById(R.id.user_avatar_image);
        if (image != null && avatar != null) {
            image.setImageBitmap(BitmapFactory.decodeByteArray(avatar, 0, avatar.length));
        }
    }

    public void initTitleBar(View view, String title, boolean back) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolBar);
        toolbar.setTitle(title);
        if (back) {
            toolbar.setNavigationIcon(R.drawable.nav_back_ico);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * Shows fragment under key in the host's fragment area, adding it to the map.
     */
    public void switchTo(Activity host, FragmentManager manager, Map<Integer, Fragment> fragments, int key,
                         BaseFragment fragment) {
        fragments.put(key, fragment);
        manager.beginTransaction().replace(R.id.main_fragment_container, fragment).commit();
    }

    /**
     * Back pressed while this fragment shows. True when it was handled here.
     */
    public boolean onFragmentPop(FragmentManager manager, Map<Integer, Fragment> fragments, Bundle data) {
        if (removeOnPop) {
            fragments.remove(fragmentId);
        }
        return false;
    }

    public boolean onQueryTextChange(String query) {
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }
}
