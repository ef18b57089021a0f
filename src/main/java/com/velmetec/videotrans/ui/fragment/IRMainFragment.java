/*
 * Drives the remote-control page: buttons 11–14, an OK label (15), a four-way circle (16–19) and a
 * shortcut to the number pad. setSetting chooses setting or use mode before the views are built.
 * Learned flags from Util.getRegexStudyKeyedList are reloaded on resume and on hide or show, and
 * they set backgrounds and circle highlights. In setting mode an unlearned button starts
 * IRSocketUtils study; recSuccess marks it learned and saves the list. In edit mode, toggled by
 * IRLearningActivity, a learned button can be cleared while learned buttons shake. In use mode
 * learned buttons play over UDP.
 */
package com.velmetec.videotrans.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseFragment;
import com.velmetec.videotrans.lib.base.BasePresenter;
import com.velmetec.videotrans.lib.widget.AzimuthCircle;
import com.velmetec.videotrans.ui.activity.setting.IRLearningActivity;
import com.velmetec.videotrans.utils.IRSocketUtils;
import com.velmetec.videotrans.utils.RemoteControlUDPSocketUtils;
import com.velmetec.videotrans.utils.TcpClient;
import com.velmetec.videotrans.utils.TcpMessageListener;
import com.velmetec.videotrans.utils.Util;
import com.shehuan.nicedialog.BaseNiceDialog;
import com.shehuan.nicedialog.NiceDialog;
import com.shehuan.nicedialog.ViewConvertListener;
import com.shehuan.nicedialog.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IRMainFragment extends BaseFragment<BasePresenter> implements View.OnClickListener {

    private ImageView mIvClose;
    private Button mBt11;
    private Button mBt12;
    private Button mBt13;
    private Button mBt14;
    private Button mBtNum;
    private AzimuthCircle mCircle;
    private AppCompatTextView mTvOk;

    private int[] mEnableList;
    private ChangeFragmentListener mListener;
    /**
     * Defaults to true and must be set through setSetting before initView and initEvent, which
     * size the views and decide on the TCP listener from it; onDestroy reads it again to decide
     * whether a TCP listener needs removing.
     */
    private boolean isSetting = true;
    /**
     * Changed only by mEditModeListener; while true, clicks on learned buttons open the delete
     * confirmation and clicks on unlearned buttons do nothing.
     */
    private boolean isEdit = false;
    /**
     * Button waiting for a study result or for delete confirmation; -1 means none, and the
     * recSuccess check relies on that value.
     */
    private int mCurrentBt = -1;
    private BaseNiceDialog mStudyDialog;
    private BaseNiceDialog mSuccessDialog;
    private IRSocketUtils.SocketListener mIrSocketListener;
    private Handler mHandler;
    private TcpClient.SocketListener mSocketListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mEditModeListener is a field initializer, so it already exists here; if the host is not
        // an IRLearningActivity, the cast throws, the stack trace is printed and edit mode never
        // reaches this fragment.
        try {
            ((IRLearningActivity) context).addListener(mEditModeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the shaking-view list before redrawing, so both stay in step with flags another
        // screen may have saved.
        mEnableList = Util.getRegexStudyKeyedList();
        refreshEnableView();
        refreshView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IRSocketUtils.getInstance().removeListener(mIrSocketListener);
        // Only use mode registered a TCP listener in initEvent, so only then is there one to
        // remove.
        if (!isSetting) {
            TcpClient.getInstance().removeListener(mSocketListener);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ir_learning_main;
    }

    public void setListener(ChangeFragmentListener listener) {
        mListener = listener;
    }

    public void setSetting(boolean isSetting) {
        this.isSetting = isSetting;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mEnableList = Util.getRegexStudyKeyedList();
        refreshEnableView();
        refreshView();
    }

    @Override
    public void initView() {
        mIvClose = findViewById(R.id.iv_close);
        mBt11 = findViewById(R.id.bt_11);
        mBt12 = findViewById(R.id.bt_12);
        mBt13 = findViewById(R.id.bt_13);
        mBt14 = findViewById(R.id.bt_14);
        mBtNum = findViewById(R.id.bt_num);
        mCircle = findViewById(R.id.bt_remote);
        mTvOk = findViewById(R.id.tv_ok);

        // In use mode the close icon is shown, and the circle and OK label are resized to 200 dp
        // and 82 dp, converted to pixels for the screen density.
        if (!isSetting) {
            mIvClose.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams circleParams = mCircle.getLayoutParams();
            circleParams.width = SizeUtils.dp2px(200);
            circleParams.height = SizeUtils.dp2px(200);
            mCircle.setLayoutParams(circleParams);

            ViewGroup.LayoutParams tvOkParams = mTvOk.getLayoutParams();
            tvOkParams.width = SizeUtils.dp2px(82);
            tvOkParams.height = SizeUtils.dp2px(82);
            mTvOk.setLayoutParams(tvOkParams);
        }
        mCircle.setSetting(isSetting);
    }

    @Override
    public void initEvent() {
        mIvClose.setOnClickListener(this);
        mBt11.setOnClickListener(this);
        mBt12.setOnClickListener(this);
        mBt13.setOnClickListener(this);
        mBt14.setOnClickListener(this);
        mBtNum.setOnClickListener(this);
        mCircle.setOnClickListener(this);
        mTvOk.setOnClickListener(this);

        mIrSocketListener = IRSocketUtils.getInstance().addListener(new IRSocketUtils.SocketListener() {
            @Override
            public void playSuccess() {

            }

            @Override
            public void playError() {

            }

            @Override
            public void recSuccess() {
                // In use mode a study result only reloads the stored flags and redraws, leaving
                // mCurrentBt and the dialogs alone.
                if (!isSetting) {
                    mEnableList = Util.getRegexStudyKeyedList();
                    refreshView();
                    return;
                }
                // No button is waiting for a result, for example because the study dialog was
                // closed and resetState cleared mCurrentBt, or the result is for the other page.
                if (mCurrentBt == -1 || isHidden()) return;
                // For button 13: the flag becomes 1, resetState puts back bt_home_normal and
                // clears mCurrentBt, then refreshBtList saves the list and refreshView swaps in
                // bt_home_study.
                mEnableList[mCurrentBt] = 1;
                resetState();
                refreshBtList();
                refreshEnableView();
                mCurrentBt = -1;
                if (null != mStudyDialog && mStudyDialog.isVisible()) {
                    mStudyDialog.dismiss();
                }
                showSuccessDialog();
                // Closes the success dialog after 4000 ms if it is still visible; mHandler posts
                // to the looper of the thread that ran initData.
                mHandler.postDelayed(() -> {
                    if (null != mSuccessDialog && mSuccessDialog.isVisible()) {
                        mSuccessDialog.dismiss();
                    }
                }, 4000);
            }

            @Override
            public void recError() {
                if (null != mStudyDialog && mStudyDialog.isVisible()) {
                    mStudyDialog.dismiss();
                }
                // Clearing mCurrentBt here means a late recSuccess for the same button is dropped
                // by the -1 check.
                resetState();
                ToastUtils.showShort("REC Error or Time Out");
            }

            @Override
            public void timeOutSuccess() {

            }
        });
        if (!isSetting) {
            // Registered only in use mode, with no overrides; the handle is kept for removal in
            // onDestroy.
            mSocketListener = TcpClient.getInstance().addListener(new TcpMessageListener() {
            });
        }
    }

    @Override
    public void initData() {
        mHandler = new Handler();
        mEnableList = Util.getRegexStudyKeyedList();
        LogUtils.e("STUDY_BUTTON_LIST: " + Arrays.toString(mEnableList));
        // The list must exist before refreshEnableView, which clears and refills it.
        mEnableView = new ArrayList<>();
        refreshEnableView();
        refreshView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                if (null != mListener) {
                    // The close icon passes 0 and the number shortcut passes 2 to showFragment;
                    // the listener decides what each value shows.
                    mListener.showFragment(0);
                }
                break;
            case R.id.bt_num:
                if (null != mListener) {
                    mListener.showFragment(2);
                }
                break;
            case R.id.tv_ok:
                sendCommand("15");
                break;
            case R.id.bt_11:
                sendCommand("11");
                break;
            case R.id.bt_12:
                sendCommand("12");
                break;
            case R.id.bt_13:
                sendCommand("13");
                break;
            case R.id.bt_14:
                sendCommand("14");
                break;
            case R.id.bt_remote:


                // The circle reports a press code: 4, 1, 2 and 3 send indices 17, 18, 16 and 19,
                // and any other value sends nothing.
                int pressDirection = mCircle.getPressDirection();
                if (pressDirection == 4) {
                    sendCommand("17");
                } else if (pressDirection == 1) {
                    sendCommand("18");
                } else if (pressDirection == 2) {
                    sendCommand("16");
                } else if (pressDirection == 3) {
                    sendCommand("19");
                }

                break;
            default:
                break;
        }
    }

    /**
     * Learned buttons among 11–14, refilled by refreshEnableView; these views are the ones rotate
     * shakes in edit mode and stopAnim stills.
     */
    private List<View> mEnableView;

    private void refreshEnableView() {
        mEnableView.clear();
        if (mEnableList[11] == 1) {
            mEnableView.add(mBt11);
        }
        if (mEnableList[12] == 1) {
            mEnableView.add(mBt12);
        }
        if (mEnableList[13] == 1) {
            mEnableView.add(mBt13);
        }
        if (mEnableList[14] == 1) {
            mEnableView.add(mBt14);
        }
    }

    private void refreshView() {
        mBt11.setBackgroundResource(mEnableList[11] == 0 ? R.drawable.bt_close_normal : R.drawable.bt_close_study);
        mBt12.setBackgroundResource(mEnableList[12] == 0 ? R.drawable.bt_return_normal : R.drawable.bt_return_study);
        mBt13.setBackgroundResource(mEnableList[13] == 0 ? R.drawable.bt_home_normal : R.drawable.bt_home_study);
        mBt14.setBackgroundResource(mEnableList[14] == 0 ? R.drawable.bt_menu_normal : R.drawable.bt_menu_study);
        mTvOk.setTextColor(mEnableList[15] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));

        // Circle highlights follow indices 16, 17, 18 and 19 in argument order.
        mCircle.setDrawSelect(mEnableList[16] == 1, mEnableList[17] == 1, mEnableList[18] == 1, mEnableList[19] == 1);

        boolean isNum = false;
        // The number shortcut looks selected if any of digits 0–9 is learned; with only index 9
        // set, the loop reaches 9, sets isNum and stops.
        for (int i = 0; i < 10; i++) {
            if (mEnableList[i] == 1) {
                isNum = true;
                break;
            }
        }

        mBtNum.setBackgroundResource(isNum ? R.drawable.bt_num_select : R.drawable.bt_num_normal);

    }

    private void sendCommand(String cmd) {
        mCurrentBt = Integer.parseInt(cmd);

        boolean isLearning = false;
        if (mEnableList[mCurrentBt] == 1) {
            isLearning = true;
        }

        // In setting mode: edit plus learned asks to delete, no edit plus unlearned starts study,
        // no edit plus learned plays, and edit plus unlearned does nothing. In use mode a button
        // plays only if learned. mCurrentBt is set in every case.
        if (isSetting) {
            if (isEdit && isLearning) {
                showConfirmDialog();
            } else if (!isEdit && !isLearning) {
                // Sends the study command, then shows the dialog, then highlights the button named
                // by mCurrentBt, which was set just above.
                sendStudy(cmd);
                showStudyDialog();
                setChooseState();
            } else if (!isEdit) {
                sendPlay(cmd);
            }
        } else {
            if (isLearning) {
                sendPlay(cmd);
            } else {
                ToastUtils.showLong(R.string.app_learn_tips);
            }
        }
    }

    private void sendStudy(String hexCmd) {
        IRSocketUtils.getInstance().sendStudyCommand(hexCmd);
    }

    private void sendPlay(String hexCmd) {
        // Setting mode plays through IRSocketUtils; use mode sends text such as "PLAY16\r\n" over
        // UDP.
        if (isSetting) {
            IRSocketUtils.getInstance().sendPlayCommand(hexCmd);
        } else {
            RemoteControlUDPSocketUtils.getInstance().sendUdpData(("PLAY" + hexCmd + "\r\n").getBytes());
        }
    }

    private void showStudyDialog() {
        mStudyDialog = NiceDialog.init()
                .setLayoutId(R.layout.dialog_study_tips)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        // Closing the study dialog runs resetState, so mCurrentBt becomes -1 and a
                        // later recSuccess is ignored.
                        holder.setOnClickListener(R.id.iv_close, view -> {
                            resetState();
                            dialog.dismiss();
                        });
                    }
                })
                .setHeight(200)
                .setDimAmount(0.3f)
                .setMargin(30)
                .setOutCancel(false)
                .show(getChildFragmentManager());
    }

    private void showConfirmDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_confirm_delete)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setOnClickListener(R.id.bt_cancel, view -> dialog.dismiss());
                        holder.setOnClickListener(R.id.bt_confirm, view -> {
                            // Stops the shaking first, rebuilds mEnableView without the cleared
                            // button so it is no longer animated, restarts shaking for the rest,
                            // then saves the list and redraws.
                            if (mCurrentBt >= 0) {
                                mEnableList[mCurrentBt] = 0;
                                stopAnim();
                                refreshEnableView();
                                startAnim();
                                refreshBtList();
                            }
                            dialog.dismiss();
                        });
                    }
                })
                .setDimAmount(0.3f)
                .setMargin(50)
                .setOutCancel(true)
                .show(getChildFragmentManager());
    }

    private void showSuccessDialog() {
        mSuccessDialog = NiceDialog.init()
                .setLayoutId(R.layout.dialog_study_success)
                .setDimAmount(0.3f)
                .setMargin(50)
                .setOutCancel(true)
                .show(getChildFragmentManager());
    }


    /**
     * Shows the pending button as selected; for 16–19 the other three keep their learned
     * highlights and only the pending one is forced on. Other indices change nothing.
     */
    private void setChooseState() {
        switch (mCurrentBt) {
            case 11:
                mBt11.setBackgroundResource(R.drawable.bt_close_select);
                break;
            case 12:
                mBt12.setBackgroundResource(R.drawable.bt_return_select);
                break;
            case 13:
                mBt13.setBackgroundResource(R.drawable.bt_home_select);
                break;
            case 14:
                mBt14.setBackgroundResource(R.drawable.bt_menu_select);
                break;
            case 15:
                mTvOk.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mTvOk.setTextColor(getResources().getColor(R.color.tv_blue));
                break;
            case 16:
                mCircle.setDrawSelect(true, mEnableList[17] == 1, mEnableList[18] == 1, mEnableList[19] == 1);
                break;
            case 17:
                mCircle.setDrawSelect(mEnableList[16] == 1, true, mEnableList[18] == 1, mEnableList[19] == 1);
                break;
            case 18:
                mCircle.setDrawSelect(mEnableList[16] == 1, mEnableList[17] == 1, true, mEnableList[19] == 1);
                break;
            case 19:
                mCircle.setDrawSelect(mEnableList[16] == 1, mEnableList[17] == 1, mEnableList[18] == 1, true);
                break;
            default:
                break;
        }
    }

    /**
     * Puts back the pending button's normal look; for 16–19 the circle is redrawn from the flags,
     * which recSuccess may already have set.
     */
    private void resetState() {
        switch (mCurrentBt) {
            case 11:
                mBt11.setBackgroundResource(R.drawable.bt_close_normal);
                break;
            case 12:
                mBt12.setBackgroundResource(R.drawable.bt_return_normal);
                break;
            case 13:
                mBt13.setBackgroundResource(R.drawable.bt_home_normal);
                break;
            case 14:
                mBt14.setBackgroundResource(R.drawable.bt_menu_normal);
                break;
            case 15:
                mTvOk.setBackgroundResource(R.drawable.bg_remote_ok);
                mTvOk.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                mCircle.setDrawSelect(mEnableList[16] == 1, mEnableList[17] == 1, mEnableList[18] == 1, mEnableList[19] == 1);
                mCircle.invalidate();
                break;
            default:
                break;
        }

        // Runs whatever the index was, so every caller leaves no button pending.
        mCurrentBt = -1;
    }

    private void refreshBtList() {
        // Saves the flags under "study_button_list" in the text form of Arrays.toString, for
        // example "[0, 1, 0]" for a three-entry array.
        SPUtils.getInstance().put("study_button_list", Arrays.toString(mEnableList));
        refreshView();
    }

    // ###########################编辑模式###########################

    private ObjectAnimator mAnimator;

    /**
     * true starts the shaking and false stops it; isEdit is stored first, so sendCommand sees the
     * new mode right away.
     */
    private IRLearningActivity.ChangeEditModeListener mEditModeListener = b -> {
        isEdit = b;
        if (b) {
            startAnim();
        } else {
            stopAnim();
        }
    };

    public void rotate(List<View> targetViews) {
        // Rocks each view between -10 and 10 degrees about its center, 150 ms each way, reversing
        // without end; every target view shares this one animation.
        RotateAnimation rotate = new RotateAnimation(-10, 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(150);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.REVERSE);
        for (final View v : targetViews) {
            v.startAnimation(rotate);
        }
    }

    private void startAnim() {
        // Shakes only the views in mEnableView, the OK label if it is learned, and the circle
        // through its own animation.
        rotate(mEnableView);
        shakeOkButton();
        shakeRemoteControl();
    }

    private void stopAnim() {
        for (View view : mEnableView) {
            view.clearAnimation();
        }
        stopShakeOkButton();
        stopShakeRemoteControl();
    }

    private void stopShakeRemoteControl() {
        mCircle.stopAnimation();
    }

    private void shakeRemoteControl() {
        mCircle.startAnimation();
    }


    /**
     * Only a learned OK label shakes; each call creates a new animator, and stopShakeOkButton
     * cancels it.
     */
    private void shakeOkButton() {
        if (mEnableList[15] == 1) {
            mAnimator = ObjectAnimator.ofFloat(mTvOk, "rotation", -10f, 10f);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mAnimator.setDuration(150);
            mAnimator.start();
        }
    }

    private void stopShakeOkButton() {
        if (null != mAnimator) {
            mAnimator.cancel();
        }
        // Cancelling leaves the label at its current angle, so this animates it back to 0 over 60
        // ms.
        mTvOk.animate().rotation(0).setDuration(60).start();
    }
}
