/*
 * Common base for fragments. It inflates the subclass layout and creates the presenter from the
 * type argument. Then it runs the view, event and data hooks in that order and returns the
 * inflated view. View lookup and title setting go through the stored root view, and a loading
 * dialog can be shown on the fragment manager.
 */
package com.velmetec.videotrans.lib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.velmetec.videotrans.R;
import com.shehuan.nicedialog.BaseNiceDialog;
import com.shehuan.nicedialog.NiceDialog;

public abstract class BaseFragment<T extends BasePresenter> extends Fragment {

    protected View mView;
    protected T mPresent;

    private BaseNiceDialog mNiceDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment system adds the
        // returned view itself.
        mView = inflater.inflate(getLayoutId(), container, false);
        // The presenter is created before the hooks, so here mPresent is already set in initView,
        // initEvent and initData. It watches the fragment's lifecycle, so a view made again (back
        // stack) keeps it.
        if (mPresent == null)
            mPresent = (T) PresentHelper.getInitPresent(this);
        initView();
        initEvent();
        initData();
        return mView;
    }

    /**
     * @return 布局资源ID
     */
    @LayoutRes
    public abstract int getLayoutId();

    /**
     * 初始化View
     */
    public void initView() {

    }

    /**
     * 加载数据
     */
    public void initData() {
    }


    /**
     * 初始化事件
     */
    public void initEvent() {
    }

    public void setToolTitle(@StringRes int titleRes) {
        setToolTitle(getString(titleRes));
    }

    public void setToolTitle(String title) {
        TextView titleTv = findViewById(R.id.tv_title);
        if (titleTv != null)
            titleTv.setText(title);
    }


    /**
     * Searches only the stored root, so it works only after onCreateView has run; before that
     * mView is null.
     */
    public <T extends View> T findViewById(@IdRes int id) {
        return mView.findViewById(id);
    }

    public void showLoadingDialog() {
        // When the fragment has no manager, for example before it is added, no dialog is shown and
        // mNiceDialog keeps its old value.
        if (null != getFragmentManager()) {
            mNiceDialog = NiceDialog.init()
                    .setLayoutId(R.layout.layout_loading)
                    .setTheme(R.style.LoadDialog)
                    .setWidth(100)
                    .setHeight(100)
                    .setDimAmount(0.3f)
                    .setOutCancel(false)
                    .show(getFragmentManager());
        }
    }

    /**
     * Dismisses only the most recent dialog, since each show replaces the field.
     */
    public void dismissLoadingDialog() {
        if (mNiceDialog != null) {
            mNiceDialog.dismiss();
        }
    }

}
