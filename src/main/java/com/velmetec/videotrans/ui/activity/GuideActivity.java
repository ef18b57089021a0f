/*
 * Walks the user through a three-step infrared learning guide before opening IRLearningActivity.
 * mStep holds the current step: bt_go advances from one to two to three, bt_replay returns to step
 * one, and switchUI sets the images, title, text and visible controls for each step. The skip icon
 * opens a dialog whose two buttons both go on to IRLearningActivity, and one of them also saves a
 * preference to skip the guide. When the activity stops while the screen is off, it posts a
 * FinishSettingActivityEvent, and onMessageEvent finishes the activity on such an event.
 */
package com.velmetec.videotrans.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.SPUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseSettingActivity;
import com.velmetec.videotrans.lib.event.FinishSettingActivityEvent;
import com.velmetec.videotrans.ui.activity.setting.IRLearningActivity;
import com.velmetec.videotrans.utils.Util;
import com.shehuan.nicedialog.BaseNiceDialog;
import com.shehuan.nicedialog.NiceDialog;
import com.shehuan.nicedialog.ViewConvertListener;
import com.shehuan.nicedialog.ViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GuideActivity extends BaseSettingActivity implements View.OnClickListener {


    /**
     * 第一步
     */
    private final int STEP_ONE = 0;
    /**
     * 第二步
     */
    private final int STEP_TWO = 1;
    /**
     * 第三步
     */
    private final int STEP_THREE = 2;

    /**
     * The activity starts at STEP_ONE without a switchUI call, so the first screen is whatever the
     * layout shows until a button changes it.
     */
    private int mStep = STEP_ONE;

    private ImageView mIvSkip;
    private TextView mTvTitle;
    private ImageView mIvGuide;
    private Button mBtGo;
    private Button mBtReplay;
    private Button mBtGoSetting;
    private TextView mTvContent;
    private ConstraintLayout mClControl;
    private ImageView mIvGuideMain;


    @Override
    public int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop while the screen is off posts the finish event; a stop with the screen on, for
        // example when GuideTipsActivity opens, does not.
        if (!Util.getIsScreenOn(getApplicationContext())) {
            EventBus.getDefault().post(new FinishSettingActivityEvent(true));
        }
    }


    @Override
    public void initView() {
        mIvSkip = findViewById(R.id.iv_skip);
        mIvGuide = findViewById(R.id.iv_guide);
        mIvGuideMain = findViewById(R.id.iv_guide_main);
        mTvTitle = findViewById(R.id.tv_title);
        mTvContent = findViewById(R.id.tv_content);
        mBtGo = findViewById(R.id.bt_go);
        mBtReplay = findViewById(R.id.bt_replay);
        mBtGoSetting = findViewById(R.id.bt_go_setting);
        mClControl = findViewById(R.id.cl_control);
    }

    @Override
    public void initEvent() {
        mIvSkip.setOnClickListener(this);
        mBtGo.setOnClickListener(this);
        mBtReplay.setOnClickListener(this);
        mBtGoSetting.setOnClickListener(this);
        mTvTitle.setOnClickListener(this);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_skip:
                showSkipChooseDialog();
                break;
            case R.id.bt_go:
                // At STEP_THREE switchUI hides bt_go, and a click there would fall through both
                // tests anyway.
                if (mStep == STEP_ONE) {
                    switchUI(STEP_TWO);
                } else if (mStep == STEP_TWO) {
                    switchUI(STEP_THREE);
                }
                break;
            case R.id.bt_replay:
                switchUI(STEP_ONE);
                break;
            case R.id.bt_go_setting:
                startActivity(new Intent(this, IRLearningActivity.class));
                // Finishing removes the guide from the back stack, so pressing back in
                // IRLearningActivity does not return here.
                finish();
                break;
            case R.id.tv_title:
                // The tips screen opens from the title only in step one, where the title carries
                // the tips icon.
                if (mStep == STEP_ONE) {
                    startActivity(new Intent(this, GuideTipsActivity.class));
                }
                break;
            default:
                break;
        }
    }

    private void showSkipChooseDialog() {

        NiceDialog.init()
                .setLayoutId(R.layout.dialog_skip_tips)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        holder.setText(R.id.tv_tips, R.string.app_skip_ir_guide);
                        // The labels are set in code: bt_cancel reads as always and bt_confirm as
                        // only once.
                        holder.setText(R.id.bt_cancel, R.string.app_always);
                        holder.setText(R.id.bt_confirm, R.string.app_only_once);
                        Button btConfirm = holder.getView(R.id.bt_confirm);


                        holder.setOnClickListener(R.id.bt_cancel, v -> {
                                    // Saves is_skip_guide as true before leaving; the confirm
                                    // button leaves without saving it.
                                    SPUtils.getInstance().put("is_skip_guide", true);
                                    dialog.dismiss();
                                    startActivity(new Intent(GuideActivity.this, IRLearningActivity.class));
                                    finish();
                                }
                        );

                        holder.setOnClickListener(R.id.bt_confirm, v -> {
                            dialog.dismiss();
                            startActivity(new Intent(GuideActivity.this, IRLearningActivity.class));
                            finish();
                        });
                    }
                })
                .setDimAmount(0.3f)
                .setMargin(50)
                .setOutCancel(true)
                .show(getSupportFragmentManager());
    }

    private void switchUI(int step) {
        // The step is stored first so that the visibility lines at the end see the new value.
        mStep = step;
        int res = 0;
        switch (mStep) {
            case STEP_ONE:
                // Restores the main image only if step two or three had hidden it.
                if (mIvGuideMain.getVisibility() == View.GONE) {
                    mIvGuideMain.setVisibility(View.VISIBLE);
                    mIvGuide.setVisibility(View.GONE);
                }
                mBtGo.setText(getString(R.string.app_go));
                mTvTitle.setText(getString(R.string.app_ir_learning));
                res = R.drawable.bt_guide_tips;
                Drawable drawable = getResources().getDrawable(res);
                // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds
                // are set from its minimum size first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTvTitle.setCompoundDrawables(null, null, drawable, null);
                mTvContent.setText(getString(R.string.app_learning_tips));
                break;
            case STEP_TWO:
                if (mIvGuideMain.getVisibility() == View.VISIBLE) {
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                    mIvGuideMain.setVisibility(View.GONE);
                    mIvGuide.setVisibility(View.VISIBLE);
                }
                mBtGo.setText(getString(R.string.app_next));
                mTvTitle.setText(getString(R.string.app_step_one));
                mTvContent.setText(getString(R.string.app_step_tips_one));
                // Steps two and three remove the tips icon from the title.
                mTvTitle.setCompoundDrawables(null, null, null, null);
                break;
            case STEP_THREE:
                // The images stay as step two set them.
                mTvTitle.setText(getString(R.string.app_step_two));
                mTvContent.setText(getString(R.string.app_step_tips_two));
                mTvTitle.setCompoundDrawables(null, null, null, null);
                break;
            default:
                break;
        }
        // For example, switchUI(STEP_THREE) shows cl_control and hides bt_go, and any other step
        // does the reverse.
        mClControl.setVisibility(mStep == STEP_THREE ? View.VISIBLE : View.GONE);
        mBtGo.setVisibility(mStep == STEP_THREE ? View.GONE : View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FinishSettingActivityEvent event) {
        // A true flag finishes this activity; events with a false flag are ignored.
        if (event.isFinish()) {
            finish();
        }
    }
}
