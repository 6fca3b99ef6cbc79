/*
 * Describes one grid item by an id, an image resource id, text and an int flag. All are set at
 * construction and can be changed through the setters.
 */
package com.torritor.moneylocker.bean;

public class HomeGridItem {
    private String text;
    private int itemId = -1;
    /**
     * Stays 0 when the three-argument constructor is used; the four-argument one stores whatever
     * int it is given.
     */
    private int flag;
    private int imageId;

    public HomeGridItem(int itemId, int imageId, String text) {
        this.itemId = itemId;
        this.imageId = imageId;
        this.text = text;
    }

    public HomeGridItem(int itemId, int imageId, String text, int flag) {
        this.itemId = itemId;
        this.imageId = imageId;
        this.text = text;
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    public int getImageId() {
        return imageId;
    }

    public int getItemId() {
        return itemId;
    }

    public String getText() {
        return text;
    }

    /**
     * Takes a boolean and stores 1 for true and 0 for false, so only the four-argument constructor
     * can put any other value into flag.
     */
    public void setFlag(boolean displayCorner) {
        this.flag = displayCorner ? 1 : 0;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setText(String text) {
        this.text = text;
    }
}
