package com.tellenix.lumu.beans;

/**
 * One drawer row: its title and the drawable resource id of its icon.
 */
public class DrawerMenuItem {

    private String title;
    private int resourceId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }
}
