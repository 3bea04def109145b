/*
 * Plain bean for one favorite as the server sends it. Every field is a String, including nid and
 * in_date, which FavoritesAdapter parses as numbers (in_date as seconds). Non-numeric values in
 * those fields make that parsing throw.
 */
package com.alribex.hongkongitv.bean;

public class Favorites {
    private String nid;
    private String pic;
    private String content;
    private String in_date;

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIn_date() {
        return in_date;
    }

    public void setIn_date(String in_date) {
        this.in_date = in_date;
    }
}
