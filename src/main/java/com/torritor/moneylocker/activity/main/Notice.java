/*
 * Carries one announcement as the server sends it. Field names follow the reply's keys, for
 * example publish_time, so a Jackson mapper can bind them through the setters without renaming.
 * The class is Serializable, so a Notice can travel as an intent extra.
 */
package com.torritor.moneylocker.activity.main;

import java.io.Serializable;

/**
 * 公告：one row of query_push_msg's "msg" array. publish_place "1" marks an urgent notice; id is
 * the server's id, kept as serverId in the NOTICE table.
 */
public class Notice implements Serializable {
    private int id;
    private String title;
    private String content;
    private String publisher;
    /**
     * publish_time and create_time stay strings exactly as received; nothing here parses them.
     */
    private String publish_time;
    private String create_time;
    /**
     * This is a String, so compare it with "1" and not with the number 1.
     */
    private String publish_place;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPublish_time() {
        return publish_time;
    }

    public void setPublish_time(String publish_time) {
        this.publish_time = publish_time;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getPublish_place() {
        return publish_place;
    }

    public void setPublish_place(String publish_place) {
        this.publish_place = publish_place;
    }
}
