/*
 * Drives a keypad of eleven number keys (indices 0 to 10) that either learn infrared codes or play
 * learned ones, depending on isSetting. Every key press goes through sendCommand, which chooses
 * between starting a learn over IRSocketUtils, asking to delete a learned key, or playing it
 * through IRSocketUtils or as a UDP text message. Learn results arrive later through the
 * IRSocketUtils listener, which marks the pending key in mEnableList, saves the whole array and
 * updates colours and dialogs. The flags in mEnableList drive colouring, the list of shaking keys
 * and the press logic, and are reloaded from Util on resume and whenever the page is shown again.
 * The host activity switches edit mode, which starts or stops shaking every learned key.
 */
package com.velmetec.videotrans.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseFragment;
import com.velmetec.videotrans.lib.base.BasePresenter;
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

/**
 * The fragment is its own click listener, so one onClick dispatches by view id for the two icons
 * and all eleven keys.
 */
public class IRNumberFragment extends BaseFragment<BasePresenter> implements View.OnClickListener {

    private ImageView mIvClose;
    private ImageView mIvReturn;
    private Button mBt00;
    private Button mBt01;
    private Button mBt02;
    private Button mBt03;
    private Button mBt04;
    private Button mBt05;
    private Button mBt06;
    private Button mBt07;
    private Button mBt08;
    private Button mBt09;
    private Button mBt10;
    private ChangeFragmentListener mListener;
    /**
     * True for the learning page and false for the remote-control page.
     */
    private boolean isSetting = true;
    /**
     * Changed only through mEditModeListener; in setting mode it turns a press on a learned key
     * into a delete request instead of a play.
     */
    private boolean isEdit = false;
    private BaseNiceDialog mStudyDialog;
    private BaseNiceDialog mSuccessDialog;
    private Handler mHandler;
    /**
     * Index parsed from the pressed key's code, 0 to 10; sendCommand sets it on every press, and
     * resetState puts it back to -1.
     */
    private int mCurrentBt = -1;
    // One flag per button: 1 when the key has been learned, 0 otherwise
    private int[] mEnableList;
    /**
     * Holds learned keys 0 to 9 only, rebuilt by refreshEnableView; they shake with a shared view
     * animation, while key 10 is animated separately through mAnimator.
     */
    private List<View> mEnableView;
    /**
     * Property animator for key 10 only; it changes the real rotation value, so stopRotate has to
     * turn the button back to 0 after cancelling it.
     */
    private ObjectAnimator mAnimator;
    private IRSocketUtils.SocketListener mIrSocketListener;
    private TcpClient.SocketListener mSocketListener;

    /**
     * Handed to the host activity in onAttach; it records the edit flag and starts or stops the
     * shaking of all learned keys.
     */
    private IRLearningActivity.ChangeEditModeListener mEditModeListener = isEdit -> {
        this.isEdit = isEdit;
        if (isEdit) {
            startAnim();
        } else {
            stopAnim();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails when the host is not an IRLearningActivity; the exception is only
        // printed, and edit mode then never switches on for this fragment.
        try {
            ((IRLearningActivity) context).addListener(mEditModeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the flags from Util rather than keeping this instance's copy, then rebuilds the
     * shake list and recolours; refreshEnableView relies on mEnableView having been created in
     * initData.
     */
    @Override
    public void onResume() {
        super.onResume();
        mEnableList = Util.getRegexStudyKeyedList();
        refreshEnableView();
        refreshView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // initEvent registers the IR listener unconditionally but the TCP listener only outside
        // setting mode, so removal follows the same condition.
        IRSocketUtils.getInstance().removeListener(mIrSocketListener);
        if (!isSetting) {
            TcpClient.getInstance().removeListener(mSocketListener);
        }
    }

    /**
     * A fragment shown or hidden in place gets this call instead of onResume, so the same reload
     * and redraw is repeated here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mEnableList = Util.getRegexStudyKeyedList();
        refreshEnableView();
        refreshView();
    }

    public IRNumberFragment() {}

    public void setListener(ChangeFragmentListener mListener) {
        this.mListener = mListener;
    }

    /**
     * initView and initEvent read this flag, so it affects icon visibility and TCP listener
     * registration only if set before they run.
     */
    public void setSetting(boolean setting) {
        isSetting = setting;
    }

    @Override
    public void initView() {
        mIvClose = findViewById(R.id.iv_close);
        mIvReturn = findViewById(R.id.iv_return);
        mBt00 = findViewById(R.id.bt_0);
        mBt01 = findViewById(R.id.bt_1);
        mBt02 = findViewById(R.id.bt_2);
        mBt03 = findViewById(R.id.bt_3);
        mBt04 = findViewById(R.id.bt_4);
        mBt05 = findViewById(R.id.bt_5);
        mBt06 = findViewById(R.id.bt_6);
        mBt07 = findViewById(R.id.bt_7);
        mBt08 = findViewById(R.id.bt_8);
        mBt09 = findViewById(R.id.bt_9);
        mBt10 = findViewById(R.id.bt_10);

        // Outside setting mode the close and return icons are made visible; in setting mode their
        // layout visibility is left unchanged.
        if (!isSetting) {
            mIvClose.setVisibility(View.VISIBLE);
            mIvReturn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initEvent() {
        mIvClose.setOnClickListener(this);
        mIvReturn.setOnClickListener(this);
        mBt00.setOnClickListener(this);
        mBt01.setOnClickListener(this);
        mBt02.setOnClickListener(this);
        mBt03.setOnClickListener(this);
        mBt04.setOnClickListener(this);
        mBt05.setOnClickListener(this);
        mBt06.setOnClickListener(this);
        mBt07.setOnClickListener(this);
        mBt08.setOnClickListener(this);
        mBt09.setOnClickListener(this);
        mBt10.setOnClickListener(this);

        // The returned listener is kept so onDestroy can remove it from the shared IRSocketUtils
        // instance.
        mIrSocketListener = IRSocketUtils.getInstance().addListener(new IRSocketUtils.SocketListener() {
            @Override
            public void timeOutSuccess() {

            }

            @Override
            public void recSuccess() {
                // On the remote-control page a learn result only reloads the stored flags and
                // recolours the keys; no pending key or dialog is involved.
                if (!isSetting){
                    mEnableList = Util.getRegexStudyKeyedList();
                    refreshView();
                    return;
                }

                // -1 means the learn was cancelled or already finished, so a late result changes
                // nothing; so does a result for the other page.
                if (mCurrentBt == -1 || isHidden()){
                    return;
                }
                // This has to come before resetState, which sets mCurrentBt back to -1 and would
                // leave no index to mark.
                mEnableList[mCurrentBt] = 1;
                resetState();
                // Saves the array as text, for example "[0, 0, 0, 1, ...]" after key 3 is learned,
                // and recolours, so the learned key turns blue again after resetState painted it
                // gray.
                refreshBtList();
                refreshEnableView();
                mCurrentBt = -1;

                if (mStudyDialog != null && mStudyDialog.isVisible()) {
                    mStudyDialog.dismiss();
                }
                showSuccessDialog();
                // The success dialog closes itself after 4000 ms through mHandler unless the user
                // has already closed it.
                mHandler.postDelayed(() -> {
                    if (mSuccessDialog != null && mSuccessDialog.isVisible()) {
                        mSuccessDialog.dismiss();
                    }
                }, 4000);
            }

            @Override
            public void recError() {
                // A failed or timed-out learn closes the prompt and restores the pressed key's
                // look; its flag stays 0.
                if (mStudyDialog != null && mStudyDialog.isVisible()) {
                    mStudyDialog.dismiss();
                }
                resetState();
                ToastUtils.showShort("REC Error or Time Out");
            }

            @Override
            public void playSuccess() {
            }

            @Override
            public void playError() {
            }
        });

        // mSocketListener stays null in setting mode, because only the remote-control page
        // registers it.
        if (!isSetting) {
            mSocketListener = TcpClient.getInstance().addListener(new TcpMessageListener() {
            });
        }
    }

    @Override
    public void initData() {
        // The Handler uses the looper of the thread that runs initData and serves only the delayed
        // close of the success dialog.
        mHandler = new Handler();
        mEnableList = Util.getRegexStudyKeyedList();
        mEnableView = new ArrayList<>();
        refreshEnableView();
        refreshView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Without a listener set through setListener, the close and return icons do
                // nothing.
                if (mListener != null) {
                    mListener.showFragment(0);
                }
                break;
            case R.id.iv_return:
                if (mListener != null) {
                    mListener.showFragment(1);
                }
                break;
            // Each key passes its two-digit code, and sendCommand turns that code into the array
            // index.
            case R.id.bt_0:
                sendCommand("00");
                break;
            case R.id.bt_1:
                sendCommand("01");
                break;
            case R.id.bt_2:
                sendCommand("02");
                break;
            case R.id.bt_3:
                sendCommand("03");
                break;
            case R.id.bt_4:
                sendCommand("04");
                break;
            case R.id.bt_5:
                sendCommand("05");
                break;
            case R.id.bt_6:
                sendCommand("06");
                break;
            case R.id.bt_7:
                sendCommand("07");
                break;
            case R.id.bt_8:
                sendCommand("08");
                break;
            case R.id.bt_9:
                sendCommand("09");
                break;
            case R.id.bt_10:
                sendCommand("10");
                break;
            default:
                break;
        }
    }

    /**
     * Text is gray for flag 0 and blue for any other value; this also overwrites the white text
     * that setChooseState gives a key being learned.
     */
    private void refreshView() {
        mBt00.setTextColor(mEnableList[0] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt01.setTextColor(mEnableList[1] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt02.setTextColor(mEnableList[2] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt03.setTextColor(mEnableList[3] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt04.setTextColor(mEnableList[4] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt05.setTextColor(mEnableList[5] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt06.setTextColor(mEnableList[6] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt07.setTextColor(mEnableList[7] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt08.setTextColor(mEnableList[8] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt09.setTextColor(mEnableList[9] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt10.setTextColor(mEnableList[10] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
    }

    /**
     * In setting mode: edit plus learned asks to delete, no edit plus unlearned starts a learn, no
     * edit plus learned plays, and edit plus unlearned does nothing. On the remote-control page a
     * learned key plays and an unlearned one shows a tip.
     */
    private void sendCommand(String code) {
        // parseInt drops the leading zero, so "05" becomes index 5 and "10" becomes index 10.
        mCurrentBt = Integer.parseInt(code);
        LogUtils.e("mCurrentBt: "+mCurrentBt);
        boolean isEnable = mEnableList[mCurrentBt] == 1;
        if (isSetting) {
            if (isEdit && isEnable) {
                showConfirmDialog();
            } else if (!isEdit && !isEnable) {
                // The study request goes out first, then the prompt opens, then the key is
                // highlighted; resetState undoes the highlight on success, on error or when the
                // prompt is closed.
                sendStudy(code);
                showStudyDialog();
                setChooseState();
            } else if (!isEdit && isEnable) {
                sendPlay(code);
            }
        } else {
            if (isEnable) {
                sendPlay(code);
            } else {
                ToastUtils.showLong(R.string.app_learn_tips);
            }
        }
    }

    private void sendStudy(String code) {
       IRSocketUtils.getInstance().sendStudyCommand(code);
    }

    /**
     * Setting mode plays through IRSocketUtils; otherwise the code goes out as text over UDP, for
     * example key 7 sends the bytes of "PLAY07\r\n" in the platform default charset.
     */
    private void sendPlay(String code) {
        if (isSetting) {
            IRSocketUtils.getInstance().sendPlayCommand(code);
        } else {
            String msg = "PLAY"+code + "\r\n";
            RemoteControlUDPSocketUtils.getInstance().sendUdpData(msg.getBytes());
        }
    }

    /**
     * Touching outside cannot close the prompt; its close icon cancels the pending learn by
     * resetting the key, so a result that arrives afterwards finds mCurrentBt at -1.
     */
    private void showStudyDialog() {
        mStudyDialog = NiceDialog.init()
                .setLayoutId(R.layout.dialog_study_tips)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        holder.setOnClickListener(R.id.iv_close, v -> {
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

    /**
     * Confirm clears the flag at mCurrentBt, stops all shaking, rebuilds the list and restarts
     * shaking so that only keys still learned move, then saves and recolours; cancel just closes.
     */
    private void showConfirmDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_confirm_delete)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        holder.setOnClickListener(R.id.bt_cancel, v -> dialog.dismiss());

                        holder.setOnClickListener(R.id.bt_confirm, v -> {
                            if (mCurrentBt >= 0) {
                                mEnableList[mCurrentBt] = 0;
                                // Key 10 is not in mEnableView, so its property animation is
                                // stopped and its rotation turned back to 0 separately.
                                if (mCurrentBt==10){
                                    stopRotate();
                                }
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
     * Highlights the key being learned with the selected background and white text; -1 or any
     * index outside 0 to 10 changes nothing.
     */
    private void setChooseState() {
        switch (mCurrentBt) {
            case 0:
                mBt00.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mBt00.setTextColor(getResources().getColor(R.color.tv_white));
                break;
            case 1:
                mBt01.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mBt01.setTextColor(getResources().getColor(R.color.tv_white));
                break;
            case 2:
                mBt02.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mBt02.setTextColor(getResources().getColor(R.color.tv_white));
                break;
            case 3:
                mBt03.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mBt03.setTextColor(getResources().getColor(R.color.tv_white));
                break;
            case 4:
                mBt04.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mBt04.setTextColor(getResources().getColor(R.color.tv_white));
                break;
            case 5:
                mBt05.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mBt05.setTextColor(getResources().getColor(R.color.tv_white));
                break;
            case 6:
                mBt06.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mBt06.setTextColor(getResources().getColor(R.color.tv_white));
                break;
            case 7:
                mBt07.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mBt07.setTextColor(getResources().getColor(R.color.tv_white));
                break;
            case 8:
                mBt08.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mBt08.setTextColor(getResources().getColor(R.color.tv_white));
                break;
            case 9:
                mBt09.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mBt09.setTextColor(getResources().getColor(R.color.tv_white));
                break;
            case 10:
                mBt10.setBackgroundResource(R.drawable.bg_remote_select_ok);
                mBt10.setTextColor(getResources().getColor(R.color.tv_white));
                break;
            default:
                break;
        }
    }

    /**
     * Undoes setChooseState for mCurrentBt and paints the text gray whatever the flag, so callers
     * that keep a learned key run refreshView afterwards; mCurrentBt always ends at -1.
     */
    private void resetState() {
        switch (mCurrentBt) {
            case 0:
                mBt00.setBackgroundResource(R.drawable.bg_remote_ok);
                mBt00.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            case 1:
                mBt01.setBackgroundResource(R.drawable.bg_remote_ok);
                mBt01.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            case 2:
                mBt02.setBackgroundResource(R.drawable.bg_remote_ok);
                mBt02.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            case 3:
                mBt03.setBackgroundResource(R.drawable.bg_remote_ok);
                mBt03.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            case 4:
                mBt04.setBackgroundResource(R.drawable.bg_remote_ok);
                mBt04.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            case 5:
                mBt05.setBackgroundResource(R.drawable.bg_remote_ok);
                mBt05.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            case 6:
                mBt06.setBackgroundResource(R.drawable.bg_remote_ok);
                mBt06.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            case 7:
                mBt07.setBackgroundResource(R.drawable.bg_remote_ok);
                mBt07.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            case 8:
                mBt08.setBackgroundResource(R.drawable.bg_remote_ok);
                mBt08.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            case 9:
                mBt09.setBackgroundResource(R.drawable.bg_remote_ok);
                mBt09.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            case 10:
                mBt10.setBackgroundResource(R.drawable.bg_remote_ok);
                mBt10.setTextColor(getResources().getColor(R.color.bt_gray));
                break;
            default:
                break;
        }
        mCurrentBt = -1;
    }

    /**
     * Stores the flags as the text form of the array under the study_button_list key, then
     * recolours the keys.
     */
    private void refreshBtList() {
        SPUtils.getInstance().put("study_button_list", Arrays.toString(mEnableList));
        refreshView();
    }

    /**
     * The list is rebuilt from scratch so cleared keys drop out; index 10 is never added, because
     * key 10 shakes through mAnimator instead.
     */
    private void refreshEnableView(){
        mEnableView.clear();
        if (mEnableList[0] == 1){
            mEnableView.add(mBt00);
        }

        if (mEnableList[1] == 1){
            mEnableView.add(mBt01);
        }

        if (mEnableList[2] == 1){
            mEnableView.add(mBt02);
        }

        if (mEnableList[3] == 1){
            mEnableView.add(mBt03);
        }

        if (mEnableList[4] == 1){
            mEnableView.add(mBt04);
        }

        if (mEnableList[5] == 1){
            mEnableView.add(mBt05);
        }

        if (mEnableList[6] == 1){
            mEnableView.add(mBt06);
        }

        if (mEnableList[7] == 1){
            mEnableView.add(mBt07);
        }

        if (mEnableList[8] == 1){
            mEnableView.add(mBt08);
        }

        if (mEnableList[9] == 1){
            mEnableView.add(mBt09);
        }
    }

    /**
     * A single RotateAnimation is shared by all given views, swinging from -10 to 10 degrees
     * around each view's centre, 150 ms per sweep and reversing forever; as a view animation it
     * changes only drawing, so clearAnimation restores the view.
     */
    public void rotate(List<View> views) {
        RotateAnimation rotateAnimation = new RotateAnimation(-10, 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(150);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        for (View view : views){
            view.startAnimation(rotateAnimation);
        }
    }
    /**
     * Key 10 starts only when learned, so it stays still after its flag is cleared.
     */
    private void startAnim(){
        rotate(mEnableView);
        if (mEnableList[10] == 1){
            rotate(mBt10);
        }
    }
    /**
     * clearAnimation ends the shared view animation on keys 0 to 9, and stopRotate handles key 10.
     */
    private void stopAnim(){
        for (View view :mEnableView){
            view.clearAnimation();
        }
        stopRotate();
    }

    /**
     * Each call replaces mAnimator with a new ObjectAnimator, so stopRotate can cancel only the
     * most recent one.
     */
    private void rotate(View view){
        mAnimator = ObjectAnimator.ofFloat(view, "rotation", -10,10);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        mAnimator.setDuration(150);
        mAnimator.start();
    }

    /**
     * Cancelling leaves the rotation property where it was, so the button is turned back to 0 over
     * 60 ms; this step runs even when no animator exists.
     */
    private void stopRotate(){
        if (mAnimator !=null){
            mAnimator.cancel();
        }
        mBt10.animate().rotation(0).setDuration(60).start();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ir_learning_number;
    }
}
