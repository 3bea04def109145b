/*
 * Contract answering, per list position, whether it comes first and its group title.
 */
package com.alribex.hongkongitv.interfaces;

public interface IFavorites {
    boolean isFirstPosition(int position);
    String getGroupTitle(int position);
}
