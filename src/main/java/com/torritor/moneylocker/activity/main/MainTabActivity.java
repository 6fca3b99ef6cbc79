/*
 * Hosts three screens as TabHost tabs, each running its own activity with an inflated
 * icon-and-label indicator. tabActivities, tabIcons and tabTitles are indexed together by tab
 * position, so they must keep the same length and order. For an account whose status is 5, a
 * tab-change listener holds the host on the first tab.
 */
package com.torritor.moneylocker.activity.main;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.mycode.MyCodeActivity;
import com.torritor.moneylocker.base.AppConfig;

/**
 * 主界面
 */

public class MainTabActivity extends TabActivity
{
    /**
     * Filled in onCreate from string resources before any tab is built. Each title also serves as
     * the tab's tag, and the tab-change listener compares against that tag.
     */
    private String[] tabTitles;
    private Class[] tabActivities = {
            HomeActivity.class,
            MyCodeActivity.class,
            MerchantActivity.class
    };

    private int[] tabIcons = {
            R.drawable.home_tab_btn1,
            R.drawable.home_tab_btn2,
            R.drawable.home_tab_btn3
    };

    private Intent createTabIntent(int position)
    {
        Intent intent = new Intent(this, tabActivities[position]);
        return intent;
    }

    private View createTabView(int position)
    {
        View view = View.inflate(this, R.layout.view_main_tab_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.tabItem_iv);
        imageView.setImageResource(tabIcons[position]);
        TextView textView = (TextView) view.findViewById(R.id.tabItem_tv);
        textView.setText(tabTitles[position]);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        final TabHost tabHost = getTabHost();

        tabTitles = new String[] {getString(R.string.main_tab_home), getString(R.string.main_tab_receive), getString(R.string.main_tab_merchant_center)};

        for (int position = 0; position < tabActivities.length; position ++)
        {
            tabHost.addTab(tabHost.newTabSpec(tabTitles[position]).setIndicator(createTabView(position)).setContent(createTabIntent(position)));
        }

        // The listener is installed only when the status is 5 at creation. It checks the status
        // again on each change, so if the status later differs, tab switches are allowed.
        if (AppConfig.currentAccount.getStatus() == 5)//状态为5时只能停留在首页
        {
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
            {
                @Override
                public void onTabChanged(String tabId)
                {
                    if (AppConfig.currentAccount.getStatus() == 5)
                    {
                        if (!tabTitles[0].equals(tabId))
                        {
                            // Any change to a tab whose tag differs from the first title is
                            // reverted at once.
                            tabHost.setCurrentTab(0);
                        }
                    }
                }
            });
        }


    }
}
