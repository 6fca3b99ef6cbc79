/*
 * Shows the current merchant's notices from a local SQLite table and fetches newer ones from the
 * server. onCreate opens a writable database that stays open for the activity's lifetime and binds
 * a cursor over the merchant's notices, newest _id first, to a CursorAdapter. It then reads the
 * highest stored serverId and posts it to the query_push_msg action. Returned notices are inserted
 * by saveNotices, and the list cursor is requeried so they appear. onDestroy closes the cursor and
 * the database, and tapping a row passes the Notice built in bindView to NoticeDetailActivity.
 */
package com.torritor.moneylocker.activity.main;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.database.DbHelper;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.LogUtil;

import org.json.JSONObject;

/**
 * 公告通知列表界面
 */

public class NoticeActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    private DbHelper dbHelper;
    /**
     * Opened in onCreate and shared by both queries and by saveNotices. It is closed only in
     * onDestroy.
     */
    private SQLiteDatabase database;
    private Cursor noticeCursor;
    private NoticeCursorAdapter noticeAdapter;
    private ListView listView;

    /**
     * Inserts one row per notice under the current merchant's id and stores the server's id as
     * serverId, which onCreate later reads to find the highest stored value. A failed insert
     * returns -1, is logged, and the loop moves on to the next notice.
     */
    private void saveNotices(Notice[] notices)
    {
        for (Notice notice : notices)
        {
            ContentValues values = new ContentValues();
            values.put("mch_id", AppConfig.currentAccount.getMch_id());
            values.put("title", notice.getTitle());
            values.put("content", notice.getContent());
            values.put("publisher", notice.getPublisher());
            values.put("publish_time", notice.getPublish_time());
            values.put("create_time", notice.getCreate_time());
            values.put("serverId", notice.getId());
            long result = database.insert(DbHelper.NOTICE_TABLE, null, values);
            if (result == -1)
            {
                LogUtil.error("数据插入失败");
            }
            else
            {
                LogUtil.info("数据插入成功");
            }
        }
    }

    @Override
    protected void onViewClick(View v)
    {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_layout);
        setTitleText("公告通知");
        listView = (ListView) findViewById(R.id.listView);
        dbHelper = new DbHelper(this);
        database = dbHelper.getWritableDatabase();
        // The projection includes _id because CursorAdapter requires a column with that name.
        noticeCursor = database.query(
                DbHelper.NOTICE_TABLE,
                new String[] {"_id", "title", "content", "publisher", "publish_time", "create_time"},
                "mch_id=?",
                new String[] {AppConfig.currentAccount.getMch_id()},
                null,
                null,
                "_id desc"
        );
        // With autoRequery set to true, the adapter requeries its cursor when the cursor reports a
        // content change.
        noticeAdapter = new NoticeCursorAdapter(this, noticeCursor, true);
        listView.setAdapter(noticeAdapter);
        listView.setOnItemClickListener(this);

        // Sorting by serverId descending with a limit of "1" returns at most one row: the largest
        // serverId stored for this merchant.
        Cursor cursor = database.query(
                DbHelper.NOTICE_TABLE,
                new String[] {"_id", "serverId"},
                "mch_id=?",
                new String[] {AppConfig.currentAccount.getMch_id()},
                null,
                null,
                "serverId desc",
                "1"
        );
        cursor.moveToFirst();
        // With no stored notices the count is 0, so serverId stays 0 and the request sends "0".
        // With stored ids 3, 7 and 12, the request sends "12".
        int serverId = 0;
        if (cursor.getCount() == 1)
        {
            serverId = cursor.getInt(cursor.getColumnIndex("serverId"));
        }
        cursor.close();
        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("query_push_msg")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .putData("id", "" + serverId)
                .build()
                .execute(new ResponseCallback()
                {
                    @Override
                    public void onSuccess(String errMsg, JSONObject resultJson)
                    {
                        // The notice array arrives as a JSON string in the msg field and is read
                        // into Notice objects by AppConfig.objectMapper.
                        String msg = resultJson.optString("msg");
                        try
                        {
                            Notice[] notices = AppConfig.objectMapper.readValue(msg, Notice[].class);
                            // A null or empty result skips both the insert and the requery. Any
                            // exception from parsing or saving is only printed, and the list is
                            // left as it was.
                            if (notices != null && notices.length > 0)
                            {
                                saveNotices(notices);
                                noticeCursor.requery();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy()
    {
        // The cursor is closed before the database it reads from.
        if (noticeCursor != null)
        {
            noticeCursor.close();
        }
        if (database != null)
        {
            database.close();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The Notice comes from the row view's tag, set in bindView, rather than from the cursor.
        // It is passed as a Serializable extra, which NoticeDetailActivity reads back.
        Notice notice = (Notice) view.getTag();
        Intent intent = new Intent(this, NoticeDetailActivity.class);
        intent.putExtra("notice", notice);
        startActivity(intent);
    }

    private class NoticeCursorAdapter extends CursorAdapter
    {
        NoticeCursorAdapter(Context context, Cursor c, boolean autoRequery)
        {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            TextView titleView = (TextView) view.findViewById(R.id.title);
            TextView createTimeView = (TextView) view.findViewById(R.id.create_time);
            TextView contentView = (TextView) view.findViewById(R.id.content);
            // A new Notice is built from the row's columns on each bind. serverId and mch_id are
            // not in the projection, so they stay unset.
            Notice notice = new Notice();
            notice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            notice.setContent(cursor.getString(cursor.getColumnIndex("content")));
            notice.setCreate_time(cursor.getString(cursor.getColumnIndex("create_time")));
            notice.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));
            notice.setPublish_time(cursor.getString(cursor.getColumnIndex("publish_time")));
            titleView.setText(notice.getTitle());
            createTimeView.setText(notice.getCreate_time());
            contentView.setText(notice.getContent());
            view.setTag(notice);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = View.inflate(context, R.layout.notice_item, null);
            return view;
        }
    }
}
