package com.ss.android.newmedia.thread;

public interface NumberQueryListener {
    /**
     * updateNumbers[i] is the number of pictures of tags[i] newer than the timestamp sent for it;
     * number is their sum and hours how long ago the newest of them came.
     */
    public void onNumberObtained(boolean successful, int hours, int number, String[] tags, int[] updateNumbers);
}
