/*
 * Runs observable requests for one screen through a network helper, optionally with a dialog shown
 * until the request ends. The helper and dialog are made on first use and reused for later calls.
 * onDestroy cancels outstanding requests, releases the dialog and drops the context.
 */
package com.velmetec.videotrans.lib.http;

import android.content.Context;

import com.blankj.utilcode.util.NetworkUtils;
import com.velmetec.videotrans.lib.bean.BaseResponse;
import com.velmetec.videotrans.lib.http.callback.CallBack;
import com.velmetec.videotrans.lib.http.callback.ErrorBack;
import com.velmetec.videotrans.lib.http.dialog.IDialog;
import com.velmetec.videotrans.lib.http.dialog.NormalDialog;
import com.velmetec.videotrans.lib.http.network.RetrofitNetWork;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

public final class HttpRequest {

    private Context mContext;
    private RetrofitNetWork mNetwork;
    private IDialog mDialog;

    public HttpRequest(@NonNull Context context) {
        this.mContext = context;
    }

    /**
     * 返回带dialog的网络请求
     *
     * @param observable 被观察者
     * @param callBack   回掉函数
     * @param showDialog 是否显示dialog,如果为false,dialog将不会启动
     */
    public <E> void requestWithDialog(@NonNull Observable<BaseResponse<E>> observable,
                                      @NonNull CallBack<E> callBack, boolean showDialog) {
        // With no connection this overload returns at once: no dialog is shown and neither
        // callback is called.
        if (!NetworkUtils.isConnected()) {
            return;
        }
        requestWithDialog(observable, callBack, null, showDialog);
    }

    public <E> void requestWithDialog(Observable<BaseResponse<E>> observable, CallBack<E> callBack,
                                      ErrorBack errorBack, boolean showDialog) {
        createNetworkObject();
        createDialogObject(showDialog);

        // The dialog is shown before the request starts and hidden by either wrapper, so it closes
        // on success and on failure alike.
        if (showDialog) {
            mDialog.show();
        }
        // The caller's callback runs first, then the dialog is hidden.
        CallBack<E> wrapCallBack = (code, data) -> {
            callBack.onResponse(code, data);
            hideDialog(showDialog);
        };

        ErrorBack wrapErrorBack = error -> {
            // A null errorBack is allowed; the failure then only closes the dialog.
            if (errorBack != null) {
                errorBack.onFailure(error);
            }
            hideDialog(showDialog);
        };
        mNetwork.request(observable, wrapCallBack, wrapErrorBack);
    }

    private void createNetworkObject() {
        if (mNetwork == null) {
            mNetwork = new RetrofitNetWork();
        }
    }

    private void createDialogObject(boolean showDialog) {
        // With showDialog false no dialog is created, and hideDialog does nothing for that call.
        if (showDialog && mDialog == null) {
            mDialog = new NormalDialog();
            mDialog.init(mContext);
        }
    }

    private void hideDialog(boolean showDialog) {
        if (showDialog && mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void onDestroy() {
        if (mNetwork != null) {
            mNetwork.cancelAllRequest();
        }
        if (mDialog != null) {
            mDialog.release();
        }
        mContext = null;
    }
}
