/*
 * Shows one open-remote icon whose tap asks the listener set through setListener to show fragment
 * 1; the fragment holds no other state and loads no data.
 */
package com.velmetec.videotrans.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseFragment;
import com.velmetec.videotrans.lib.base.BasePresenter;

public class OpenRemoteControlFragment extends BaseFragment<BasePresenter> implements View.OnClickListener {
    private ImageView mIvOpenRemote;
    private ChangeFragmentListener mListener;

    public void setListener(ChangeFragmentListener mListener) {
        this.mListener = mListener;
    }

    public OpenRemoteControlFragment() {
        // Required empty public constructor
    }

    @Override
    public void initView() {
        mIvOpenRemote = findViewById(R.id.iv_open_remote);
    }

    @Override
    public void initEvent() {
        mIvOpenRemote.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_open_remote:
                // A tap before setListener has been called does nothing, because a null listener
                // is skipped.
                if (mListener != null){
                    mListener.showFragment(1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_open_remote_control;
    }
}
