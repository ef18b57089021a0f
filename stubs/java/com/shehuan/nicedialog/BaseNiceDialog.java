/* Stand-in for the NiceDialog library (com.shehuan.nicedialog), which no registry serves here:
 * only the members this app calls. */
package com.shehuan.nicedialog;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A DialogFragment that inflates a layout and hands it to a ViewConvertListener. Sizes are in dp:
 * width 0 is the screen less twice the margin, a negative width fills the screen; height 0 or less
 * wraps the content.
 */
public abstract class BaseNiceDialog extends DialogFragment {
    private int margin;
    private int width;
    private int height;
    private float dimAmount = 0.5f;
    private boolean outCancel = true;
    @StyleRes
    protected int theme;
    @LayoutRes
    protected int layoutId;

    public abstract int intLayoutId();

    public abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the NiceDialog library, whose onCreate reads margin, size, dim, cancel, theme and
        // layout back from the saved state, this stub keeps no saved state, so a recreated dialog
        // falls back to the field defaults.
        setStyle(DialogFragment.STYLE_NO_TITLE, theme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layoutId = intLayoutId();
        View view = inflater.inflate(layoutId, container, false);
        convertView(new ViewHolder(view), this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        applyWindow();
    }

    private void applyWindow() {
        if (getDialog() == null) {
            return;
        }
        getDialog().setCanceledOnTouchOutside(outCancel);
        setCancelable(outCancel);
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dimAmount;
        lp.gravity = Gravity.CENTER;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (width == 0) {
            lp.width = metrics.widthPixels - 2 * dp2px(margin);
        } else if (width < 0) {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            lp.width = dp2px(width);
        }
        lp.height = height > 0 ? dp2px(height) : WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private int dp2px(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public BaseNiceDialog setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    public BaseNiceDialog setWidth(int width) {
        this.width = width;
        return this;
    }

    public BaseNiceDialog setHeight(int height) {
        this.height = height;
        return this;
    }

    public BaseNiceDialog setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public BaseNiceDialog setOutCancel(boolean outCancel) {
        this.outCancel = outCancel;
        if (isAdded()) {
            applyWindow();
        }
        return this;
    }

    public BaseNiceDialog setTheme(@StyleRes int theme) {
        this.theme = theme;
        return this;
    }

    public BaseNiceDialog show(FragmentManager manager) {
        manager.beginTransaction().add(this, String.valueOf(System.nanoTime())).commitAllowingStateLoss();
        return this;
    }
}
