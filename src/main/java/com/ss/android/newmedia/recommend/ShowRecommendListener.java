package com.ss.android.newmedia.recommend;

/**
 * An activity that can open the recommend screen.
 */
public interface ShowRecommendListener {
    public void showRecommend();
}
