/*
 * Shows a notice screen whose OK button just closes it; nothing else is done on dismissal.
 */
package com.gt.android.BTServiceS8;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Warns that the link to the headset dropped while the lost-headset warning is on.
 */
public class NoticeDefenceMissingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_defence_missing);

        findViewById(R.id.btn_notice_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
