/*
 * Shows three fixed browse images and sets RESULT_OK with the launching intent as soon as it
 * opens, so the caller gets that result however the screen is closed.
 */
package com.calledor.yanxuan;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

public class BrowseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        initData();
    }

    private void initData(){
        setResult(RESULT_OK,getIntent());
        //设置图片
        ((ImageView)findViewById(R.id.iv_image_1)).setImageResource(R.mipmap.ic_browse_1);
        ((ImageView)findViewById(R.id.iv_image_2)).setImageResource(R.mipmap.ic_browse_2);
        ((ImageView)findViewById(R.id.iv_image_3)).setImageResource(R.mipmap.ic_browse_3);
        // The back icon and the bottom bar both just finish the activity.
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        findViewById(R.id.rl_bottom).setOnClickListener(view -> finish());
    }
}
