package com.ss.android.gallery.base.data;

/**
 * One tag of the favorites: how many pictures of it are favored and the images of the latest one.
 */
public class FavoriteInfo {
    public String tag;
    public int number;
    public String thumbnail;
    public String middle;
}
