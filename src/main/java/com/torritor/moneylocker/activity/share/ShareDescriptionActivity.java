/*
 * Shows the reward rules screen by rendering the share_description string resource as HTML in one
 * text view. The screen handles no clicks, so onViewClick is empty.
 */
package com.torritor.moneylocker.activity.share;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;

public class ShareDescriptionActivity extends BaseActivity {

    private TextView descriptionView;

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_description_layout);
        setTitleText("奖励细则");
        descriptionView = findViewById(R.id.description_textView1);
        // Html.fromHtml turns the resource's markup into styled text, so the tags are rendered
        // instead of shown as text.
        descriptionView.setText(Html.fromHtml(getString(R.string.share_description)));
    }
}
