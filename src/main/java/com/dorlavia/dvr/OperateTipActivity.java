package com.dorlavia.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlavia.dvr.qx704.R;

/**
 * Tip screens: tip 16 tells of an SD card fault and asks to check the card (confirm returns
 * result code 3 with extra "val" true); tip 17 tells that the check is running.
 */
public class OperateTipActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operate_tip);
        TextView tip = (TextView) findViewById(R.id.tv_tip);
        Button confirm = (Button) findViewById(R.id.btn_tip_confirm);
        Button cancel = (Button) findViewById(R.id.btn_tip_cancel);
        final boolean sdCardFault = getIntent().getIntExtra("tipType", 0) == 16;
        tip.setText(sdCardFault ? R.string.tip_sdcard_error : R.string.tip_sdcard_checking);
        cancel.setVisibility(sdCardFault ? View.VISIBLE : View.GONE);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sdCardFault) {
                    setResult(3, new Intent().putExtra("val", true));
                }
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
