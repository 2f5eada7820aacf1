package com.screenshot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import common.R;

/**
 * Shown once before the first notification screenshot: how to take it. ScreenshotController
 * starts it for result 1003 and goes on whatever it returns.
 */
public class ScreenshotTutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_tutorial);

        findViewById(R.id.screenshot_tutorial_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
