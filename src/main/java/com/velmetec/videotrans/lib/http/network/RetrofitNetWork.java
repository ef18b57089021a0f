/*
 * Runs RxJava requests on the io scheduler and delivers their results on the Android main thread.
 * Each BaseResponse is routed to the success or error callback by its result code. Every
 * subscription is held in one CompositeDisposable, so cancelAllRequest stops pending callbacks.
 */
package com.velmetec.videotrans.lib.http.network;

import android.util.Log;

import androidx.annotation.NonNull;

import com.velmetec.videotrans.lib.bean.BaseResponse;
import com.velmetec.videotrans.lib.http.callback.CallBack;
import com.velmetec.videotrans.lib.http.callback.ErrorBack;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public final class RetrofitNetWork {
    private final CompositeDisposable mComposite = new CompositeDisposable();

    public <E> void request(Observable<BaseResponse<E>> observable, @NonNull CallBack<E> callBack, @NonNull ErrorBack errorBack) {
        mComposite.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> disposeData(res, callBack, errorBack), e -> {
                    errorBack.onFailure(-1);
                    Log.d("RetrofitNetWork", e.getMessage() + "");
                }));
    }

    private <E> void disposeData(BaseResponse<E> res, @NonNull CallBack<E> callBack, @NonNull ErrorBack errorBack) {
        int status = res.getResult();
        // Only result codes 1000 and 100 count as success. For example, 401 goes to onFailure(401)
        // and getMsg is never read.
        if (status != 1000 && status != 100) {
            errorBack.onFailure(status);
        } else {
            callBack.onResponse(status, res.getMsg());
        }
    }

    public void cancelAllRequest() {
        Log.d("RetrofitNetWork", "清空");
        // clear disposes the held subscriptions but, unlike dispose, leaves the composite able to
        // accept new requests.
        mComposite.clear();
    }
}
