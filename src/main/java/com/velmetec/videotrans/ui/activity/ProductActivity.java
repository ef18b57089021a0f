/*
 * Shows three product images in a swipeable pager, with a title that follows the selected page and
 * a start button that opens the screen for that page's product. The selected page index is saved
 * to SPUtils on every page change and restored in onResume, so onResume depends on initView having
 * already set mViewPager. While the KEY_SHOW_PER_TIP preference is true (its default when unset),
 * a tip dialog is shown one second after creation and onClick ignores every tap. If the activity
 * is stopped before that second passes, isStoped and isTipSkipped move the dialog to the next
 * onResume. The flag is cleared by the dialog's right button or by WelcomeActivity's confirm
 * button.
 */
package com.velmetec.videotrans.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseActivity;
import com.oblezo.bluelight.activity.BlueLightSplashActivity;
import com.dranoren.btcontroller.activity.BTConnectActivity;
import com.shehuan.nicedialog.BaseNiceDialog;
import com.shehuan.nicedialog.NiceDialog;
import com.shehuan.nicedialog.ViewConvertListener;
import com.shehuan.nicedialog.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class ProductActivity extends BaseActivity {
    /**
     * Preference key holding the last selected page index; -1 is read back when nothing was saved.
     */
    private static final String KEY_SELECT_POSITION = "key_select_position";
    /**
     * Public so WelcomeActivity can clear it; when unset, every read here treats the tip as not
     * yet accepted.
     */
    public static final String KEY_SHOW_PER_TIP = "key_show_per_tip";
    private TextView mTitle;
    private ViewPager mViewPager;
    /**
     * Parallel lists indexed by page number: images.get(i) is drawn on page i and titles.get(i) is
     * shown while page i is selected.
     */
    public List<Integer> images = new ArrayList<>();
    public List<String> titles = new ArrayList<>();
    private Handler mHandler = new Handler();
    /**
     * Set true in onStop and false in onResume, so the delayed tip runnable can tell whether the
     * activity is in the background.
     */
    private boolean isStoped=false;
    /**
     * Set only when the delayed runnable found the activity stopped; onResume shows the tip once
     * for it and then clears it.
     */
    private boolean isTipSkipped=false;
    /**
     * Page chosen by onClick: 0 opens VideoTransSplashActivity, 1 BTConnectActivity, 2
     * BlueLightSplashActivity.
     */
    private int currentPage = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Colors the status bar before super.onCreate runs.
        BarUtils.setStatusBarColor(this, getResources().getColor( R.color.bg_trancelute));
        super.onCreate(savedInstanceState);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the dialog once the activity has stopped, because a fragment dialog cannot
                // be shown after the activity's state has been saved; onResume shows it instead.
                if (isStoped) { isTipSkipped = true; return;}
                if (SPUtils.getInstance().getBoolean(KEY_SHOW_PER_TIP, true)) {
                    showPerTipDialog();
                }
            }
        },1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStoped = false;
        if (isTipSkipped && SPUtils.getInstance().getBoolean(KEY_SHOW_PER_TIP, true)) {
            showPerTipDialog();
        }
        isTipSkipped = false;
        // Restores the saved page, for example 2 opens the "RGB light" page; setCurrentItem fires
        // onPageSelected when the page changes, which updates the title.
        int position = SPUtils.getInstance().getInt(KEY_SELECT_POSITION, -1);
        if (position > -1) {
            mViewPager.setCurrentItem(position);

        }
    }

    /**
     * Order must match the images added in initView, since both lists share page indices.
     */
    private void initTitles() {
        titles.add("iscope");
        titles.add("slider");
        titles.add("RGB light");
    }

    @Override
    public void initView() {
        initTitles();
        images.add(R.drawable.icon_hdmi);
        images.add(R.drawable.icon_btcontroller);
        images.add(R.drawable.icon_blue_light);
        mViewPager = findViewById(R.id.view_pager);
        // A limit of 2 on each side of the current page keeps all three pages attached, so they
        // are not destroyed while swiping.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new InnerAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Saving on every selection is what lets onResume reopen the same page later.
                SPUtils.getInstance().put(KEY_SELECT_POSITION, position);
                currentPage = position;
                mTitle.setText(titles.get(currentPage));
                LogUtils.e("ProductActivity =====dev=====,onPageSelected():position=" + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        CircleIndicator mIndicator = findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mTitle = findViewById(R.id.tv_title);
        // Sets the title by hand for page 0, because onPageSelected does not run for the initial
        // page.
        mTitle.setText(titles.get(0));
        LogUtils.e("============ ProductActivity initView()=== dpi is :"+ ScreenUtils.getScreenDensityDpi()+",width is "+ ScreenUtils.getScreenWidth()+",height is "+ScreenUtils.getScreenHeight()+",model is "+DeviceUtils.getModel());
    }

    /**
     * Creates one ImageView per image up front and reuses it whenever that page is instantiated.
     * instantiateItem returns the view itself, so isViewFromObject can compare by identity.
     * destroyItem must detach the view, because ViewGroup.addView throws if the cached view still
     * has a parent.
     */
    class InnerAdapter extends PagerAdapter {

        private List<ImageView> imageViews = new ArrayList<>(images.size());

        /**
         * images must be filled before the adapter is built, as initView does; an empty list gives
         * zero pages.
         */
        public InnerAdapter() {
            for (int i = 0; i < images.size(); i++) {
                imageViews.add(new ImageView(ProductActivity.this));
            }
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(imageViews.get(position));
            ImageView imageView =imageViews.get(position);
            imageView.setImageResource(images.get(position));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    /**
     * Builds the tip dialog. Part of the tip text becomes a link to WelcomeActivity; the left
     * button ends the process and the right button dismisses the dialog and records acceptance.
     */
    private void showPerTipDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_pers_tip)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        TextView tv = holder.getView(R.id.tv_tips);
                        tv.setGravity(Gravity.LEFT);
                        tv.setText(R.string.per_tip);
                        tv.setTextSize(14);

                        String key = getString( R.string.per_more);
                        String value = getString(R.string.per_tip);
                        // The per_more text must occur inside per_tip; otherwise indexOf returns
                        // -1 and setSpan rejects the negative start. Example: tip "Read more" and
                        // key "more" give start 5 and length 4, so the span covers [5, 9).
                        int start = value.indexOf(key);
                        int length = key.length();
                        //设置部分文字点击事件
                        SpannableStringBuilder spannableString = new SpannableStringBuilder(tv.getText());
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View view) {
                                Log.e("eeee_click","点击");
                                ActivityUtils.startActivity(new Intent(ProductActivity.this, WelcomeActivity.class));
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                // Skips super, so the link keeps only the blue color and not the
                                // default link styling.
                                ds.setColor(Color.BLUE);

                            }
                        };
                        // Without LinkMovementMethod the TextView never passes taps to the
                        // ClickableSpan.
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        spannableString.setSpan(clickableSpan, start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv.setText(spannableString);
                        // Fully transparent highlight (alpha 00), so pressing the link draws no
                        // colored background.
                        tv.setHighlightColor(Color.parseColor("#00ffffff"));

                        TextView tvTitle = holder.getView(R.id.tv_title);
                        tvTitle.setText(R.string.tip_per);
                        holder.setOnClickListener(R.id.bt_left, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Declining the tip ends the whole process, not just this
                                // activity.
                                System.exit(0);

                            }
                        });
                        holder.setOnClickListener(R.id.bt_right, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // From now on the delayed and onResume checks skip the dialog, and
                                // onClick stops ignoring taps.
                                SPUtils.getInstance().put(KEY_SHOW_PER_TIP,false);
                            }
                        });
                        // Checked each time the dialog view is converted; once the tip is
                        // accepted, only the right button remains.
                        if (!SPUtils.getInstance().getBoolean(KEY_SHOW_PER_TIP, true)) {
                            holder.getView(R.id.bt_left).setVisibility(View.GONE);
                        }
                    }
                })
                .setWidth(260)
                .setHeight(380)
                .setOutCancel(false)
                .show(getSupportFragmentManager());

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_product;
    }

    public void onClick(View v) {
        // Every click is dropped until the tip has been accepted.
        if (SPUtils.getInstance().getBoolean(KEY_SHOW_PER_TIP, true)) { return;}
        int id = v.getId();
        if(id== R.id.btn_start) {
            if(currentPage==0) {
                startActivity(new Intent(this, VideoTransSplashActivity.class));
            }else if(currentPage==1) {
                startActivity(new Intent(this, BTConnectActivity.class));
            }else if(currentPage==2) {
                startActivity(new Intent(this, BlueLightSplashActivity.class));
            }
        }else if(id== R.id.tv_about){
            startActivity(new Intent(this, AboutUsActivity.class));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A tip runnable that fires after this point defers the dialog to onResume.
        isStoped = true;
    }
}
