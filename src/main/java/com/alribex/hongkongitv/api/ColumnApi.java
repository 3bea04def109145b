/*
 * Parsed column-list response: a status code and the list of Column entries under data.
 */
package com.alribex.hongkongitv.api;

import com.alribex.hongkongitv.bean.Column;

import java.util.List;

public class ColumnApi {
    private int status;
    private String info;
    private List<Column> data;

    public int getStatus() {
        return status;
    }

    public List<Column> getData() {
        return data;
    }
}
