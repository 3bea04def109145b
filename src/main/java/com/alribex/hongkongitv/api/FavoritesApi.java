/*
 * Parsed favorites response, with the list and a total nested under data. The total arrives as a
 * string, not a number, so any numeric use needs parsing.
 */
package com.alribex.hongkongitv.api;

import com.alribex.hongkongitv.bean.Favorites;

import java.util.List;

public class FavoritesApi {
    private int status;
    private String info;
    private Data data;

    public int getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String total;
        private List<Favorites> list;

        public String getTotal() {
            return total;
        }

        public List<Favorites> getList() {
            return list;
        }
    }
}
