/*
 * Common base for screens. It injects background styling, runs a fixed chain of setup hooks, and
 * builds a presenter from the subclass's type argument. It also ties an optional toolbar to back
 * navigation. While the screen is visible it listens for network changes, registering in onResume
 * and leaving in onStop, unless a subclass turns that off. It also offers one shared loading
 * dialog and title setters that find views by standard ids.
 */
package com.velmetec.videotrans.lib.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velmetec.videotrans.R;
import com.oblezo.commom.receiver.NetStateChangeObserver;
import com.oblezo.commom.receiver.NetStateChangeReceiver;
import com.oblezo.commom.receiver.NetworkType;
import com.noober.background.BackgroundLibrary;
import com.shehuan.nicedialog.BaseNiceDialog;
import com.shehuan.nicedialog.NiceDialog;

public abstract class BaseActivity<T extends BasePresenter> extends AppCompatActivity implements NetStateChangeObserver {

    protected Activity mContext;
    protected T mPresent;
    private BaseNiceDialog mNiceDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mContext = this;
        // Called before super.onCreate, so it runs before any layout is inflated.
        BackgroundLibrary.inject(mContext);
        super.onCreate(savedInstanceState);
        // A zero id means the subclass supplies no layout, so no content view is set.
        if (getLayoutId() != 0)
            setContentView(getLayoutId());
        initView();
        loadData();
        initEvent();
        initToolbar();
        // The presenter is made last, so mPresent is still null inside initView, loadData,
        // initEvent and initToolbar. It stays null when the class names no presenter type.
        mPresent = (T) PresentHelper.getInitPresent(mContext);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRegisterNetworkChangeObserver()) {
            NetStateChangeReceiver.registerObserver(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onResume; both read the same flag, so it should not
        // change while the screen lives.
        if (needRegisterNetworkChangeObserver()) {
            NetStateChangeReceiver.unregisterObserver(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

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
    public void loadData() {
    }

    /**
     * 初始化事件
     */
    public void initEvent() {
    }

    protected void initToolbar() {
        Toolbar toolbar = findViewById(R.id.tool_bar);
        // Screens without a tool_bar view skip all of this.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setNavigationIcon(R.drawable.icon_arrows_left);
            toolbar.setNavigationOnClickListener(vew -> {
                // Hides the keyboard before going back, so it does not stay open over the previous
                // screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(vew.getWindowToken(), 0);
                }
                onBackPressed();
            });
        }
    }

    public void setBack() {
        findViewById(R.id.tv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_back).setOnClickListener(v -> onBackPressed());
    }

    public void setToolTitle(@StringRes int titleRes) {
        setToolTitle(getString(titleRes));
    }

    public void setToolTitle(String title) {
        TextView titleTv = findViewById(R.id.tv_title);
        if (titleTv != null)
            titleTv.setText(title);
    }

    public void showLoadingDialog() {
        // Each call makes a new dialog and overwrites mNiceDialog, so only the latest one can be
        // dismissed later.
        mNiceDialog = NiceDialog.init()
                .setLayoutId(R.layout.layout_loading)
                .setTheme(R.style.LoadDialog)
                .setWidth(100)
                .setHeight(100)
                .setDimAmount(0.3f)
                .setOutCancel(false)
                .show(getSupportFragmentManager());
    }

    public void dismissLoadingDialog() {
        if (mNiceDialog != null) {
            mNiceDialog.dismiss();
        }
    }

    /**
     * Must follow showLoadingDialog, because mNiceDialog is only assigned there.
     */
    public void dialogOutCancel(boolean cancel){
        mNiceDialog.setOutCancel(cancel);
    }

    /**
     * 是否注册网络监听
     */
    protected boolean needRegisterNetworkChangeObserver() {
        return true;
    }

    @Override
    public void onNetConnected(NetworkType networkType) {

    }

    @Override
    public void onNetDisconnected() {

    }
}
