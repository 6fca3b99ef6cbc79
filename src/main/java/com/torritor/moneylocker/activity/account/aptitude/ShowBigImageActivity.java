/*
 * Full-screen image viewer. It builds its only view in code, loads the URI from the "img_uri"
 * extra through Universal Image Loader and closes on any tap.
 */
package com.torritor.moneylocker.activity.account.aptitude;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 展示大的图片
 */
public class ShowBigImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // CENTER_INSIDE scales uniformly so the whole image fits and is never enlarged.
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setBackgroundColor(getResources().getColor(R.color.gray1));
        // setPadding takes pixels, so the margin is 80 px above and below whatever the screen
        // density.
        iv.setPadding(0, 80, 0, 80);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(iv);
        imageLoader = ImageLoader.getInstance();
        // Unlike the sample screen, these options cache in memory, so reopening the same URI can
        // skip decoding. Missing or failing URIs show nothing.
        displayOptions =
                new DisplayImageOptions.Builder().showImageOnLoading(null)
                        .showImageForEmptyUri(null).showImageOnFail(null).cacheInMemory(true).build();
        imageLoader.displayImage(getIntent().getStringExtra("img_uri"), iv, displayOptions);
    }

    /**
     * Declared after onCreate but assigned only there.
     */
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;

    @Override
    protected void onViewClick(View v) {

    }
}
