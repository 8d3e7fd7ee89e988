/*
 * A settings menu for the exam with two buttons, one opening the per-type question count screen
 * and one opening the type selection screen, under a title passed in by the caller.
 */
package com.zl.ksassist.activity.kszn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

/**
 * 考试设置
 */
public class KSSettingActivity extends SecondaryBaseActivity {

    String types = "";

    /**
     * The title extra is read back in onCreate for the title bar.
     */
    public static void actionLaunch(Activity activity, String title) {
        activity.startActivity(new Intent(activity.getBaseContext(), KSSettingActivity.class).putExtra("title", title));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ks_set);
        initTitleBar(getIntent().getStringExtra("title"));
        findViewById(R.id.btn_count_set).setOnClickListener(this);
        findViewById(R.id.btn_type_set).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_count_set:
                KSCountSettingActivity.actionLaunch(this);
                break;
            case R.id.btn_type_set:
                // The type screen is started directly, while the count screen goes through its own
                // launch helper.
                startActivity(new Intent(getBaseContext(), KSTypeSettingActivity.class));
                break;
            default:
                break;
        }
        // Every click is also passed to the base activity after the switch.
        super.onClick(v);
    }
}
