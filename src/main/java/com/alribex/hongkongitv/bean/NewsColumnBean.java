package com.alribex.hongkongitv.bean;

/**
 * One tab of a column list: its id, name, whether it is shown and its place.
 */
public class NewsColumnBean {
    private String columnId;
    private String columnName;
    private int isEnable;
    private int position;

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setIsEnable(int isEnable) {
        this.isEnable = isEnable;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
