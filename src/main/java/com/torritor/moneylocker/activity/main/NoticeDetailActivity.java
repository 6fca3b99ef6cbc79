/*
 * Shows one notice received as the Serializable "notice" extra, filling in its title, content,
 * publisher and publish time.
 */
package com.torritor.moneylocker.activity.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;

import java.text.SimpleDateFormat;

/**
 * 公告通知详情界面
 */

public class NoticeDetailActivity extends BaseActivity
{
    private Notice notice;

    private TextView titleView;
    private TextView contentView;
    private TextView publisherView;
    private TextView publishTimeView;

    /**
     * The same pattern is used both to parse and to format the publish time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onViewClick(View v)
    {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail);
        setTitleText("公告详情");
        // The extra is required, because every field below is read from it.
        notice = (Notice) getIntent().getSerializableExtra("notice");
        titleView = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.content);
        publisherView = (TextView) findViewById(R.id.publisher);
        publishTimeView = (TextView) findViewById(R.id.publish_time);
        titleView.setText(notice.getTitle());
        contentView.setText(notice.getContent());
        publisherView.setText(notice.getPublisher());
        try
        {
            // SimpleDateFormat.parse reads only the leading yyyy-MM-dd and ignores any trailing
            // text, so a value like yyyy-MM-dd HH:mm:ss is shown as its date alone. If parsing
            // fails or the value is null, the raw string is shown instead.
            publishTimeView.setText(dateFormat.format(dateFormat.parse(notice.getPublish_time())));
        }
        catch (Exception e)
        {
            publishTimeView.setText(notice.getPublish_time());
        }
    }
}
