package com.ss.android.gallery.base.view.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ss.android.common.util.Logger;

/**
 * Plays a GIF file: a thread of its own decodes it frame by frame with a FileOnlyGifDecoder and
 * waits each frame's delay; every frame is copied into the shown bitmap on the UI thread. A paused
 * view keeps its frame, and stays paused across setFilePath until resume.
 */
public class FileOnlyGifView extends ImageView {

    public interface OnGifParsedListener {
        /** Called on the UI thread once the file has been read, or has failed to be read. */
        void onGifParsed(boolean success);
    }

    public static int ID_INDEX = 0;

    public final int mId;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGifParsedListener mListener;
    private Player mPlayer;
    private volatile boolean mPaused = false;

    public FileOnlyGifView(Context context) {
        this(context, null);
    }

    public FileOnlyGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mId = ID_INDEX++;
    }

    public void setParsedListener(OnGifParsedListener listener) {
        mListener = listener;
    }

    public void setFilePath(String path) {
        stop();
        mPlayer = new Player(path);
        mPlayer.start();
    }

    public synchronized void pause() {
        if (FileOnlyGifDecoder.mPauseDebug) {
            Logger.d("FileOnlyGifView", "pause " + mId);
        }
        mPaused = true;
    }

    public synchronized void resume() {
        if (FileOnlyGifDecoder.mPauseDebug) {
            Logger.d("FileOnlyGifView", "resume " + mId);
        }
        mPaused = false;
        notifyAll();
    }

    /** Ends the playing thread and drops the shown frame. */
    public synchronized void stop() {
        if (mPlayer != null) {
            mPlayer.mStopped = true;
            mPlayer.interrupt();
            mPlayer = null;
            notifyAll();
        }
        setImageDrawable(null);
    }

    private class Player extends Thread {
        final String mPath;
        volatile boolean mStopped = false;
        FileOnlyGifDecoder mDecoder;
        Bitmap mBitmap;
        int[] mPixels;

        Player(String path) {
            super("gif-" + mId);
            mPath = path;
        }

        @Override
        public void run() {
            try {
                mDecoder = new FileOnlyGifDecoder(mPath);
                mPixels = mDecoder.nextFrame();
                mBitmap = Bitmap.createBitmap(mDecoder.getWidth(), mDecoder.getHeight(),
                        Bitmap.Config.ARGB_8888);
            } catch (Throwable tr) {
                Logger.w("FileOnlyGifView", "failed to parse " + mPath + " " + tr);
                if (mDecoder != null) {
                    mDecoder.close();
                }
                parsed(false);
                return;
            }
            mHandler.post(mShowFrame);
            parsed(true);
            try {
                while (!mStopped) {
                    Thread.sleep(mDecoder.getDelay(mDecoder.getFrameIndex()));
                    synchronized (FileOnlyGifView.this) {
                        while (mPaused && !mStopped) {
                            FileOnlyGifView.this.wait();
                        }
                    }
                    if (mStopped) {
                        break;
                    }
                    synchronized (mDecoder) {
                        mDecoder.nextFrame();
                    }
                    mHandler.post(mShowFrame);
                }
            } catch (Exception e) {
                // stopped, or the file went away while playing
            }
            mDecoder.close();
        }

        void parsed(final boolean success) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlayer == Player.this && mListener != null) {
                        mListener.onGifParsed(success);
                    }
                }
            });
        }

        /** Copies the frame last decoded into the shown bitmap. */
        final Runnable mShowFrame = new Runnable() {
            @Override
            public void run() {
                // A frame decoded just before pause() is not shown: a paused view stays as it is.
                if (mPlayer != Player.this || (mPaused && getDrawable() != null)) {
                    return;
                }
                int w = mBitmap.getWidth();
                synchronized (mDecoder) {
                    mBitmap.setPixels(mPixels, 0, w, 0, 0, w, mBitmap.getHeight());
                }
                if (getDrawable() == null) {
                    setImageBitmap(mBitmap);
                } else {
                    invalidate();
                }
            }
        };
    }
}
