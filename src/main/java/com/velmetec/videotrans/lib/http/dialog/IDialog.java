/*
 * Loading-dialog lifecycle: init with a Context first, then show, dismiss and release.
 */
package com.velmetec.videotrans.lib.http.dialog;

import android.content.Context;

import io.reactivex.annotations.NonNull;

public interface IDialog {
    void init(@NonNull Context context);
    void show();
    void dismiss();
    void release();
}
