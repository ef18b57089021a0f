/*
 * Base for presenters bound to an activity or fragment. onAttach stores the view, subscribes to
 * its lifecycle and creates the request helper. Lifecycle events then reach matching overridable
 * hooks, and destruction cancels pending requests through that helper.
 */
package com.velmetec.videotrans.lib.base;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.velmetec.videotrans.lib.http.HttpRequest;

@SuppressLint("RestrictedApi")
public class BasePresenter<T> implements GenericLifecycleObserver {

    protected T mView;
    public HttpRequest mHttpRequest;
    protected Context mContext;

    /**
     * 绑定activity
     *
     * @param view fragment or activity
     */
    public void onAttach(T view) {
        this.mView = view;
        // Only AppCompatActivity and Fragment views are observed; any other type leaves mContext
        // null and gets no lifecycle callbacks.
        if (view instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) view;
            activity.getLifecycle().addObserver(this);
            mContext = activity;

        } else if (view instanceof Fragment) {
            Fragment fragment = (Fragment) view;
            fragment.getLifecycle().addObserver(this);
            // Takes whatever getContext returns at attach time, which is null for a fragment with
            // no host.
            mContext = fragment.getContext();
        }
        initRequest();
    }

    private void initRequest() {
        mHttpRequest = new HttpRequest(mContext);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Only destroy, create, resume, pause and stop are forwarded; start and any other event
        // fall to default and are ignored.
        switch (event) {
            case ON_DESTROY:
                onDestroy();
                break;
            case ON_CREATE:
                onCreate();
                break;
            case ON_RESUME:
                onResume();
                break;
            case ON_PAUSE:
                onPause();
                break;
            case ON_STOP:
                onStop();
                break;
            default:
                break;
        }
    }

    /**
     * Overrides must call super, or pending requests are not cancelled when the owner is
     * destroyed.
     */
    @CallSuper
    protected void onDestroy() {
        mHttpRequest.onDestroy();
    }

    protected void onCreate() {

    }

    protected void onResume() {

    }

    protected void onPause() {

    }

    protected void onStop() {

    }
}
