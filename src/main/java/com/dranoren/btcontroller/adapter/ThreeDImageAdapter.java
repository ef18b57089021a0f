/*
 * Gives the mode carousel one fragment per mode. The page count comes from the image table, so
 * positions run 0 to 2. Each fragment gets its position as an argument and uses it, when its view
 * is built, to pick its picture and its name from two tables that run side by side.
 */
package com.dranoren.btcontroller.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dranoren.btcontroller.R;

/**
 * The three mode pages of the carousel, in the order of the controller's ACTION_MODE_*: auto
 * pan, free slide, target slide.
 */
public class ThreeDImageAdapter extends FragmentPagerAdapter {
    /**
     * IMAGES and NAMES are read by the same index, so entry i in both belongs to one mode.
     * getCount uses only IMAGES, so the two tables must stay the same length.
     */
    private static final int[] IMAGES = {R.mipmap.layout_left_bg_ap, R.mipmap.layout_left_bg_fs, R.mipmap.layout_left_bg_ts};
    private static final int[] NAMES = {R.string.slider_mode_auto_pan, R.string.slider_mode_free_slide, R.string.slider_mode_target_slide};

    public ThreeDImageAdapter(FragmentManager fm) {
        // Only the page on screen is resumed; the pages next to it are kept but go no further than
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        // A new page is built only when the manager has no fragment for this position. The
        // position travels in the arguments, so a page rebuilt after the activity is recreated
        // still knows its mode.
        ModePage page = new ModePage();
        Bundle args = new Bundle();
        args.putInt(ModePage.ARG_MODE, position);
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return IMAGES.length;
    }

    /**
     * One mode: its picture with its name.
     */
    public static class ModePage extends Fragment {
        static final String ARG_MODE = "mode";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // requireArguments throws if the page was made without arguments. The mode indexes
            // both tables, so it must lie between 0 and 2.
            int mode = requireArguments().getInt(ARG_MODE);
            View view = inflater.inflate(R.layout.slider_mode_page, container, false);
            ((ImageView) view.findViewById(R.id.slider_mode_image)).setImageResource(IMAGES[mode]);
            ((TextView) view.findViewById(R.id.slider_mode_name)).setText(NAMES[mode]);
            return view;
        }
    }
}
