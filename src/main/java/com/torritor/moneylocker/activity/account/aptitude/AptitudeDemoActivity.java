/*
 * Static screen that only shows the demo layout and its title. Clicks are ignored because
 * onViewClick is empty.
 */
package com.torritor.moneylocker.activity.account.aptitude;

import android.os.Bundle;
import android.view.View;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;

public class AptitudeDemoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aptitude_demo);
        setTitleText(getString(R.string.title_activity_aptitude_demo));
    }

    @Override
    protected void onViewClick(View view){

    }
}
