/*
 * Shows the user agreement and the privacy text as two sections, with two buttons that switch
 * which one is visible. The confirm button clears ProductActivity.KEY_SHOW_PER_TIP, the preference
 * ProductActivity reads, and then closes this screen.
 */
package com.velmetec.videotrans.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SPUtils;
import com.velmetec.videotrans.R;

public class WelcomeActivity extends AppCompatActivity {
    /**
     * The two content sections; onClick makes exactly one of them visible for each tab tap.
     */
    View sv_conceal ,sv_user_agrement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        BarUtils.setStatusBarColor(this, getResources().getColor( R.color.bg_transparent));
        initView();
    }

    private void initView() {
        sv_conceal = findViewById(R.id.sv_conceal);
        sv_user_agrement = findViewById(R.id.sv_user_agrement);
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_user_agreement:
                sv_user_agrement.setVisibility(View.VISIBLE);
                sv_conceal.setVisibility(View.GONE);
                break;
            case R.id.rb_conceal:
                sv_user_agrement.setVisibility(View.GONE);
                sv_conceal.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_confirm:
                // Clearing the flag records acceptance, so ProductActivity no longer shows its tip
                // and its start button begins to respond.
                SPUtils.getInstance().put(ProductActivity.KEY_SHOW_PER_TIP,false);
                finish();
                break;
            default:
                // Any other view id leaves both sections and the preference unchanged.
                return;
        }
    }
}
