/*
 * Abstract pager adapter that builds one detail page per position: a list view inflated from a
 * layout, plus a detail view supplied by the subclass, tied together by a DetailViewHolder stored
 * as the page's tag. Removed pages go to a scrap list and are reused by the next instantiateItem.
 * Every created page stays in mAllViews, so favor changes and posted comments can be sent to
 * holders with a matching item key. Binding a page starts an asynchronous summary load through
 * MultiAsyncLoader, whose proxy routes work to loadSummary and results to onSummaryLoaded. Both
 * loaders are paused on stop, resumed on resume and stopped on destroy.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.load.MultiAsyncLoader;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.newmedia.AvatarLoader;
import com.ss.android.newmedia.BaseImageManager;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.ItemSummary;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public abstract class DetailAdapter extends PagerAdapter 
implements LoadingActivity.LifeCycleMoniter, DetailViewHolder.OnRetrySummaryListener, CommentDialog.PostCallback {
    
    protected final Context mContext;
    protected final LayoutInflater mInflater;
    /**
     * Every page made by instantiateItem is added here and none are removed, so it also holds
     * scrapped pages. Loops over it therefore reach detached pages too.
     */
    private HashSet<View> mAllViews;
    /**
     * destroyItem adds at the front and instantiateItem takes from the front, so the most recently
     * removed page is reused first.
     */
    private final LinkedList<View> mScrapViews;
    
    /**
     * Set by onDestroy; onSummaryLoaded and onPostSuccess check it and drop late callbacks.
     */
    protected boolean mIsDestroyed = false;
    protected boolean mAllowLoadImage = true;
    private View.OnClickListener mCommentListener = null;
    
    SpipeData mSpipe;    
    /**
     * Keyed by string, with an ISpipeItem request, no extra parameter, DetailViewHolder as the
     * waiting views and ItemSummary as the result.
     */
    MultiAsyncLoader<String, ISpipeItem, Void, DetailViewHolder, ItemSummary> mSummaryLoader;
    
    AvatarLoader mAvatarLoader;
    protected final TaskInfo mTaskInfo;
    
    private final boolean mShowAction;
    
    protected DetailAdapter(Context context) {
        this(context, true);
    }
    
    protected DetailAdapter(Context context, boolean showAction) {
        mContext = context;
        mShowAction = showAction;
        mInflater = LayoutInflater.from(context);
        mScrapViews = new LinkedList<View>();
        mAllViews = new HashSet<View>();
        
        mSpipe = SpipeData.instance();
        // mProxy is a field initializer, and those run before this constructor body, so it is
        // already non-null here.
        mSummaryLoader = new MultiAsyncLoader<String, ISpipeItem, Void, DetailViewHolder, ItemSummary>(mProxy);
        
        
        int radius = 6;
        int defaultRes = com.ss.android.newmedia.R.drawable.ss_avatar_rounded;
        
        BaseImageManager imageManager = new BaseImageManager(context);
        int size = context.getResources().getDimensionPixelSize(com.ss.android.newmedia.R.dimen.ss_avatar_size);
        mTaskInfo = new TaskInfo();
        
        mAvatarLoader = new AvatarLoader(defaultRes, mTaskInfo, imageManager, size, radius);          
    }    
    
    public void setCommentClickListener(View.OnClickListener listener) {
        mCommentListener = listener;
    }
    
    public void setAllowLoadImage(boolean load) {
        mAllowLoadImage = load;
        mAvatarLoader.setNetworkUp(load);  
    }
    
    @Override
    public boolean isViewFromObject(View view, Object obj) {         
        // Page objects handed to the pager are the page views themselves.
        return view == obj;  
    }  
    
    protected abstract View getDetailView(int position, View view, ViewGroup parent);
    
    protected abstract void unbindDetailView(View view);
    
    public abstract ISpipeItem getSpipeItem(int position);
    
    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
        View view = null;
        if (mScrapViews.size() > 0) {
            // A scrapped page is passed to getView as its convertView, which rebinds it to the new
            // position.
            view = mScrapViews.removeFirst();
        }
        
        view = getView(position, view, parent);
        parent.addView(view);
        mAllViews.add(view);
        
        return view;
    }
   
    @Override
    public void destroyItem(ViewGroup parent, int position, Object obj) {
        if (obj != null) {
            View view = (View)obj;
            parent.removeView(view);
            mScrapViews.addFirst(view);
            // The page leaves the parent and goes onto the scrap list, and the subclass unbinds
            // its detail view. It stays in mAllViews.
            unbindView(view);
        }
    }
    
    /**
     * Serves as both the Iterable and its Iterator because iterator() returns this, so each
     * instance can be traversed only once.
     */
    static class DetailIterable implements Iterable<View>, Iterator<View> {
        
        final Iterator<View> it;
        
        public DetailIterable(Iterator<View> it) {
            this.it = it;
        }
        
        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public View next() {
            // Maps each page to its holder's detail view. Pages without a DetailViewHolder tag
            // yield null, so callers must check for null.
            final View view = it.next();            
            if (view != null) {                
                final Object tag = view.getTag();
                if (tag instanceof DetailViewHolder) {
                    return ((DetailViewHolder)tag).mDetailView;
                }
            }
            
            return null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("this is a readonly iterator");            
        }

        @Override
        public Iterator<View> iterator() {
            return this;
        }        
    }
    
    // 可以使用foreach遍历
    protected Iterable<View> detailViews() {
        // A new instance is created on every call, so each loop gets a fresh pass over mAllViews.
        return new DetailIterable(mAllViews.iterator());
    }
    
    /**
     * Compares key with each holder's item key, across all pages, including scrapped ones that
     * still hold an item.
     */
    public void onFavorChanged(String key, boolean favor) {
        for(View v : mAllViews) {
            if (v != null) {
                final Object tag = v.getTag();
                if (tag instanceof DetailViewHolder) {
                    final DetailViewHolder holder = ((DetailViewHolder)tag);
                    if (holder.mItem != null) {
                        final String itemKey = holder.mItem.getItemKey();
                        if (key.equals(itemKey)) {
                            holder.onFavorChanged(favor);
                        }
                    }
                }
            }
        }
    }
    
    protected View getView(int position, View view, ViewGroup parent) {
        
        DetailViewHolder holder;
        if (view == null) {            
            view = mInflater.inflate(com.ss.android.newmedia.R.layout.ss_detail_page, parent, false);
            
            // By default the page view is the inflated root, which is cast to ListView. The layout
            // root, or whatever an override returns, must therefore be a ListView.
            View baseView = getPageView(view);
            ListView listView = (ListView)baseView;
            // A new page passes a null convertView so the subclass creates the detail view; the
            // reuse branch passes the holder's existing one.
            View detailView = getDetailView(position, null, listView, view);
            
            holder = new DetailViewHolder(mContext, listView, detailView, mShowAction, this, mCommentListener, mAvatarLoader);
            view.setTag(holder);
        } else {
            holder = (DetailViewHolder)view.getTag();            
            getDetailView(position, holder.mDetailView, holder.mListView, view);
        }
        
        ISpipeItem item = getSpipeItem(position);
        holder.bindView(item);
        
        // The key is the id followed by the tag: id 42 and tag "abc" give "42abc". onSummaryLoaded
        // binds a holder only when this key equals its item's getItemKey(), while onRetrySummary
        // uses getItemKey() directly.
        String key = String.valueOf(item.getId()) + item.getTag();
        mSummaryLoader.loadData(key, item, null, holder);
                
        return view;
    }
    
    /**
     * Four-argument hook that subclasses can override to also receive the page view; the default
     * drops it and calls the abstract three-argument form.
     */
    protected View getDetailView(int position, View convertView, ViewGroup parent, View pageView) {
        return getDetailView(position, convertView, parent);
    }
    
    protected View getPageView(View view) {
        return view;
    }
    
    protected void unbindView(View view) {
        // The cast holds for pages built by getView, which always set a DetailViewHolder tag.
        DetailViewHolder holder = (DetailViewHolder)view.getTag(); 
        unbindDetailView(holder.mDetailView);
    }
    
    ItemSummary loadSummary(String key, ISpipeItem item) {            
        String url = item.getDataUrl();
        
        SpipeCore.ItemType type = item.getItemType();
        int itemType = 0;
        if (type != null)
            itemType = type.getValue();

        // The request is built from the data URL, id, tag and numeric item type, with 0 used when
        // the type is null, plus a fixed argument of 5.
        ItemSummary summary = mSpipe.getItemSummary(url, item.getId(), item.getTag(), itemType, 5);
                
        return summary;
    }
    
    /**
     * Results are dropped after destroy or when no holder is waiting. A holder may have been
     * rebound to another item while loading, so only holders whose item key still equals key get
     * the summary. The subclass hook runs once if at least one holder matched.
     */
    void onSummaryLoaded(String key, Set<DetailViewHolder> viewSet, ItemSummary summary) {
        if (mIsDestroyed)
            return;
        
        if (viewSet == null || viewSet.size() == 0)
            return;
        
        boolean found = false;
        for (DetailViewHolder holder : viewSet) {
            if ( holder == null)
                continue;
            
            ISpipeItem item = holder.getItem();
            if ( item == null)
                continue;
            
            String viewKey = item.getItemKey();
            if (key.equals(viewKey)) {
                holder.bindSummary(summary);
                found = true;
            }
        }
        
        if (found) {
            onSummaryLoaded(key, summary);         
        }
    }
    
    /**
     * Subclass hook called after a summary was bound to at least one page; the default does
     * nothing.
     */
    protected void onSummaryLoaded(String key, ItemSummary summary) {
        
    }
    
    /**
     * doInBackground hands off to loadSummary, and onLoaded passes the waiting holders to
     * onSummaryLoaded.
     */
    MultiAsyncLoader.LoaderProxy<String, ISpipeItem, Void, DetailViewHolder, ItemSummary> mProxy 
    = new MultiAsyncLoader.LoaderProxy<String, ISpipeItem, Void, DetailViewHolder, ItemSummary>() {

        @Override
        public ItemSummary doInBackground(String key, ISpipeItem req,
                Void param) {
            return loadSummary(key, req);
        }

        @Override
        public void onLoaded(String key, ISpipeItem req, Void param,
                Set<DetailViewHolder> viewSet, ItemSummary result) {
            onSummaryLoaded(key, viewSet, result);
        }

    };

    @Override
    public void onRetrySummary(DetailViewHolder holder) {
        ISpipeItem item = holder.getItem();
        if (item != null) {
            // The holder shows its loading state before the same item is requested again under its
            // getItemKey() key.
            holder.showLoadingSummary();
            
            String key = item.getItemKey();
            mSummaryLoader.loadData(key, item, null, holder);
        }
    }

    @Override
    public void onPostSuccess(CommentItem comment) {
        if (mIsDestroyed)
            return;
        
        // Comments without a key are ignored. Otherwise every page whose item key matches,
        // scrapped ones included, is told about the post.
        if (comment == null || comment.key == null)
            return;
        
        for (View view : mAllViews) {
            if ( view == null)
                continue;
            
            final Object tag = view.getTag();
            if (tag instanceof DetailViewHolder) {
                final DetailViewHolder holder = ((DetailViewHolder)tag);
                if (holder.mItem != null) {
                    final String itemKey = holder.mItem.getItemKey();
                    if (comment.key.equals(itemKey)) {
                        holder.onCommentPosted(comment);                        
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Both loaders resume here; onPause does nothing, so loading continues until onStop pauses
        // them.
        mSummaryLoader.resume();
        mAvatarLoader.resume();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        
        mSummaryLoader.pause();
        mAvatarLoader.pause();
    }

    @Override
    public void onDestroy() {
        // The flag is set before the loaders stop, so callbacks that arrive during shutdown are
        // dropped.
        mIsDestroyed = true;
        
        mSummaryLoader.stop();
        mAvatarLoader.stop();
        
        mIsDestroyed = true;
        // Cancels the task info that was handed to mAvatarLoader at construction.
        mTaskInfo.setCanceled();
    }    
}
