/*
 * Base for every screen. It registers each instance with ActivityStack for its lifetime and routes
 * all clicks through one listener, so subclasses implement only onViewClick. The title helpers
 * look up the shared title bar views, so they only work after a content view that includes
 * title_bar has been set.
 */
package com.torritor.moneylocker.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.util.ActivityStack;
import com.torritor.moneylocker.util.DisplayUtil;

/**
 * 界面基类。Screens include the shared title bar (layout title_bar: title_layout, title_back,
 * title_text, title_divider) and receive their clicks in onViewClick; a click on title_back closes
 * the screen.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No view lookups here: some screens (PrepareActivity) never set a content view.
        ActivityStack.getInstance().add(this);
    }

    @Override
    protected void onDestroy() {
        // The screen is removed from the stack first, so the stack drops it before it is torn
        // down.
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    protected abstract void onViewClick(View v);

    @Override
    public void onClick(View v) {
        // title_back is handled here for every screen, so its clicks do not reach onViewClick.
        if (v.getId() == R.id.title_back) {
            finish();
        } else {
            onViewClick(v);
        }
    }

    /**
     * Sets the title text and lets the back arrow close the screen.
     */
    protected void setTitleText(String title) {
        ((TextView) findViewById(R.id.title_text)).setText(title);
        // Without a call to setTitleText, the back arrow has no listener and does nothing.
        findViewById(R.id.title_back).setOnClickListener(this);
    }

    /**
     * Puts the button at the right end of the title bar; its clicks reach onViewClick.
     */
    protected void addTitleButton(TextView button, String text, int colorRes) {
        // The button takes the full title-bar height and sits at the right, so its text centres
        // vertically in the bar.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER);
        // 15dp of side padding is converted to pixels for this screen's density, e.g. 30px at
        // density 2.
        int padding = DisplayUtil.dpToPx(this, 15);
        button.setPadding(padding, 0, padding, 0);
        button.setText(text);
        button.setTextColor(getResources().getColor(colorRes));
        // Since it uses the shared listener, the button's clicks arrive in onViewClick, where the
        // subclass tells it apart by the id or reference it gave it.
        button.setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.title_layout)).addView(button);
    }

    /**
     * Hides the line under the title bar.
     */
    protected void hideDivider() {
        findViewById(R.id.title_divider).setVisibility(View.GONE);
    }
}
