/*
 * Response to a collection request; only its status is read.
 */
package com.alribex.hongkongitv.api;

public class CollectionApi {
    private int status;
    private String info;

    public int getStatus() {
        return status;
    }
}
