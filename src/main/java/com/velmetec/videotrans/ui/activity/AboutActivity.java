/*
 * Shows an about screen with a firmware label filled from HomeActivity.FIRMWARE and an HTML
 * disclaimer whose links can be tapped; onCreate inflates the layout, initView fills both views,
 * and onClick closes the screen for the back button.
 */
package com.velmetec.videotrans.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velmetec.videotrans.R;

public class AboutActivity extends AppCompatActivity {


    private TextView tv_about;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
    }

    private void initView() {
        TextView tvFirmware = findViewById(R.id.tv_firmwave);
        // The text_firmware resource is used as a format pattern, and HomeActivity.FIRMWARE is
        // substituted into its placeholder.
        String format = String.format(getString(R.string.text_firmware),HomeActivity.FIRMWARE);
        tvFirmware.setText(format);

        tv_about = findViewById(R.id.tv_about);
        // With a null image getter and a null tag handler, only the tags that Html itself knows
        // are rendered.
        tv_about.setText(Html.fromHtml("<big><b>Disclaimer:" +
                "</b></big><br>This application is intended to control and configure the" +
                "<br>video transmission device EagleEye of Acme Devices (ACD)."+
                "<br><br>Details about ACD\u2019s solutions can be found on the official"+
                "<br>websites <font color=\"blue\"><a href=\"http://www.acme-devices.example\"> www.acme-devices.example</a></font> or <font color=\"blue\"><a href=\"http://www.acd-tech.example\">www.acd-tech.example</a></font>"+
                "<br><br>ACD<sup>\u00ae</sup> is the registered trademark from"+
                "<br>Acme Devices Germany."+
                "<br><br><big>\u00a9</big>Acme Devices , 2019"+
                "<br>All rights reserved.",
                null,
                null));
        // Without LinkMovementMethod the anchors would look like links, but tapping them would do
        // nothing.
        tv_about.setMovementMethod(LinkMovementMethod.getInstance());

    }

    public void onClick(View view) {
        // Only btn_back is handled; any other view id falls through and does nothing.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
