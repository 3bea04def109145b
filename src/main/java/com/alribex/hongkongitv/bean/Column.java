/*
 * Plain bean for one column: a numeric cid and a display name, read and written through accessors.
 */
package com.alribex.hongkongitv.bean;

public class Column {
    private int cid;
    private String name;

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
