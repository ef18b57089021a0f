/*
 * Wraps an Android Dialog that shows a loading layout. init must run before show, dismiss or
 * release, since those all use the Dialog that init creates.
 */
package com.velmetec.videotrans.lib.http.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.velmetec.videotrans.R;

public class NormalDialog implements IDialog {
    private Dialog mProgressDialog;

    @Override
    public void init(Context context) {
        mProgressDialog = new Dialog(context, R.style.Dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_bind_loading, null, false);
        mProgressDialog.setContentView(view);
    }

    @Override
    public void show() {
        // setLayout takes pixels, so the window is a fixed 250 by 250 pixel box whatever the
        // screen density.
        mProgressDialog.getWindow().setLayout(250, 250);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialog.show();
    }

    @Override
    public void dismiss() {
        mProgressDialog.dismiss();
    }

    @Override
    public void release() {
        // Cancels only a visible dialog, so releasing one that is already hidden does nothing.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }
}
