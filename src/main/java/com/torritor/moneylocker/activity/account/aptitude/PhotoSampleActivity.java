package com.torritor.moneylocker.activity.account.aptitude;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoSampleActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phote_sample_layout);
        setTitleText("照片上传范例");
        ImageView iv = (ImageView) findViewById(R.id.iv);
        ImageLoader loader = ImageLoader.getInstance();
        // No placeholder for loading, empty or failed URIs, and no memory cache, so each visit
        // decodes the image again.
        DisplayImageOptions options =
                new DisplayImageOptions.Builder().showImageOnLoading(null)
                        .showImageForEmptyUri(null).showImageOnFail(null).cacheInMemory(false).build();
        switch (getIntent().getIntExtra("type", -1)) {
            case 1:
                loader.displayImage("drawable://2130903111", iv, options);
                break;
            case 2:
                loader.displayImage("drawable://2130903112", iv, options);
                break;
            case 3:
                loader.displayImage("drawable://2130903113", iv, options);
                break;
            case 4:
                loader.displayImage("drawable://2130903114", iv, options);
                break;
            case 5:
                loader.displayImage("drawable://2130903115", iv, options);
                break;
            case 6:
                loader.displayImage("drawable://2130903116", iv, options);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onViewClick(View v) {

    }
}
