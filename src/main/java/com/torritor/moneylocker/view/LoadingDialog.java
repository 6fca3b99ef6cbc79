/*
 * A dialog in the LoadingDialog style that shows a loading image with an animation.
 * showLoadingView builds the image, stops touches outside from cancelling, and starts the
 * animation. show calls it before the first display, so a bare show() works.
 */
package com.torritor.moneylocker.view;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torritor.moneylocker.R;

public class LoadingDialog extends Dialog {
    private Context context;
    private boolean shown = false;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
        this.context = context;
    }

    public LoadingDialog showLoadingView() {
        ImageView loadingImage = new ImageView(context);
        loadingImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingImage.setImageResource(R.mipmap.loading);
        setContentView(loadingImage);
        setCanceledOnTouchOutside(false);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading);
        loadingImage.startAnimation(anim);
        shown = true;
        return this;
    }

    @Override
    public void show() {
        // The shown flag keeps later show calls from rebuilding the image and restarting its
        // animation on the same instance.
        if (!shown) showLoadingView();
        super.show();
    }
}
