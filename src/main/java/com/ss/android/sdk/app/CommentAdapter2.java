/*
 * Adapter that fills a list with comment rows, each showing the user name, a verified mark, a digg
 * count with publish time, the comment text and an avatar. The constructor builds a
 * platform-name-to-label map, a date formatter and one avatar loader that shares mTaskInfo with
 * this adapter. getCount and getView read whatever list setList last stored. The lifecycle
 * callbacks pause, resume and stop that loader along with the host screen.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.newmedia.AvatarLoader;
import com.ss.android.newmedia.BaseImageManager;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.data.CommentItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentAdapter2 extends BaseAdapter implements LoadingActivity.LifeCycleMoniter {

    LayoutInflater mInflater;
    List<CommentItem> mList;    
    /**
     * Keyed by each entry of SpipeData.PLATFORM_NAMES; the value is the from string joined with
     * the matching verbose string. It is built once in the constructor.
     */
    HashMap<String,String> mMap;

    Context mContext;    
    DateTimeFormat mTimeFormat;
    AvatarLoader mLoader;
    /**
     * Shared with mLoader; onDestroy cancels it before stopping the loader.
     */
    TaskInfo mTaskInfo;
    String  mDiggTimeFmt;

    public CommentAdapter2(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        
        mList = new ArrayList<CommentItem>();
        
        mMap = new HashMap<String,String>();
        String from = context.getString(R.string.ss_from);
        // PLATFORM_VERBOSE is read at the same index, so it must be at least as long as
        // PLATFORM_NAMES.
        for (int i=0; i < SpipeData.PLATFORM_NAMES.length; ++i) {
            String verbose = context.getString(SpipeData.PLATFORM_VERBOSE[i]);
            
            String content = from + verbose;
            mMap.put(SpipeData.PLATFORM_NAMES[i], content);  
        }
        
        mTimeFormat = new DateTimeFormat(context);
        
        BaseImageManager imageManager = new BaseImageManager(context);
        int size = context.getResources().getDimensionPixelSize(R.dimen.ss_new_avatar_size);
        mTaskInfo = new TaskInfo();
        // Uses the same argument order DetailAdapter names explicitly: default drawable, task
        // info, image manager, pixel size and a radius of 6.
        mLoader = new AvatarLoader(
                R.drawable.ss_avatar_rounded, mTaskInfo, imageManager, size, 6);
        
        mDiggTimeFmt = mContext.getString(R.string.ss_digg_time_fmt);
    }   
    
    /**
     * A null list becomes an empty one, so getCount and getView never dereference null. A non-null
     * list is kept by reference.
     */
    public void setList(List<CommentItem> list) {
        
        if ( list == null)
            mList = new ArrayList<CommentItem>();
        else
            mList = list; 
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int index) {
        // An out-of-range index returns null instead of throwing.
        if ( index < 0 || index >= mList.size())
            return null;
        
        return mList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is the position, so an id follows whichever item currently sits at that index.
        return index;
    }
        
    /**
     * Holds the child views found once at inflation and is stored as the row's tag, so recycled
     * rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView avatar;
        public TextView user;
        public View mark_v;
        public TextView time;
        public TextView content;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        
        ViewHolder holder;  
        View row;
        if (convertView == null) {
            row = mInflater.inflate(R.layout.ss_new_comment_row, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) row.findViewById(R.id.ss_avatar);
            holder.user = (TextView)row.findViewById(R.id.ss_user);
            holder.mark_v = row.findViewById(R.id.mark_v);
            holder.time = (TextView)row.findViewById(R.id.ss_time);
            holder.content = (TextView)row.findViewById(R.id.ss_content);            
            row.setTag(holder);
        } else {
            row = convertView;
            // Recycled rows were inflated by the branch above, so their tag is a ViewHolder.
            holder = (ViewHolder)convertView.getTag();
        }

        CommentItem item = mList.get(pos);
        holder.user.setText(item.mUserName);
        if (item.mVerified)
            holder.mark_v.setVisibility(View.VISIBLE);
        else
            holder.mark_v.setVisibility(View.INVISIBLE);
        
        // Seconds become milliseconds: 1,000 gives 1,000,000. The L suffix makes the
        // multiplication use long arithmetic.
        String time = mTimeFormat.format(item.mPushlishTime * 1000L);
        // The format string receives the digg count first, then the formatted time.
        holder.time.setText(String.format(mDiggTimeFmt, item.mDiggCount, time));
        holder.content.setText(item.mContent);
        
        String platform = null;
        if (item.mPlatform != null)
            platform = mMap.get(item.mPlatform);
            
        String avatarUrl = item.mAvatar;
        mLoader.bindAvatar(holder.avatar, avatarUrl);
        
        return row;
    }

    @Override
    public void onDestroy() {
        // The shared task info is cancelled first, then the loader is stopped.
        if (mTaskInfo != null)
            mTaskInfo.setCanceled();
        
        mLoader.stop();        
    }
    
    @Override
    public void onStop() {
        // Loading pauses on stop and resumes in onResume; onPause does nothing, so avatars keep
        // loading while the screen is only paused.
        mLoader.pause();
    }

    @Override
    public void onPause() {        
    }

    @Override
    public void onResume() {
        mLoader.resume();
    }
}
