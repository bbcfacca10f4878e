/*
 * Builds an ongoing progress notification. The constructor picks the version once:
 * Notification.Builder on Ice Cream Sandwich and later, or a RemoteViews layout on older releases.
 * Callers pass progress as a value out of 100.
 */
package com.ss.android.common.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import com.ss.android.common.R;

public class NotificationBuilder {
	private IBuilder impl;
	
	public NotificationBuilder(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			impl = new ICSBuilderImpl(context);
		} else {
			impl = new BaseBuilderImpl(context);
		}
	}
	
	public Notification getNotification(int iconId, Bitmap largeIcon,
			String tickerText, String contentTitle, String contentText,
			int progress, PendingIntent intent) {
		return impl.getNotification(iconId, largeIcon, tickerText, contentTitle, contentText, progress, intent);
	}
	
	interface IBuilder {				
		public Notification getNotification(int iconId, Bitmap largeIcon, 
				String tickerText, String contentTitle, String contentText, 
				int progress, PendingIntent intent);
	}

	static class ICSBuilderImpl implements IBuilder {
		/**
		 * One builder is kept and reused, so each call overwrites the same fields on it rather
		 * than starting fresh.
		 */
		private Notification.Builder builder;
 		
		public ICSBuilderImpl(Context context) {
			builder = new Notification.Builder(context);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public Notification getNotification(int iconId, Bitmap largeIcon,
				String tickerText, String contentTitle, String contentText, 
				int progress, PendingIntent intent) {
						
			builder.setSmallIcon(iconId);
			builder.setLargeIcon(largeIcon);			
			builder.setOngoing(true);
			builder.setTicker(tickerText);			
			builder.setWhen(System.currentTimeMillis());			
			builder.setContentTitle(contentTitle);			
			// The text goes into the content info slot, not the main content text.
			builder.setContentInfo(contentText);
			// The maximum is fixed at 100 and the bar is determinate, so progress is a percentage.
			builder.setProgress(100, progress, false);
			builder.setContentIntent(intent);
			
			return builder.getNotification();			
		}
	}
	
	/**
	 * Used before Ice Cream Sandwich. The large icon is ignored here.
	 */
	static class BaseBuilderImpl implements IBuilder {
		Context mContext;
		
		public BaseBuilderImpl(Context context) {
			mContext = context;
		}

		@Override
		public Notification getNotification(int iconId, Bitmap largeIcon,
				String tickerText, String contentTitle, String contentText,
				int progress, PendingIntent intent) {
			Notification notification = new Notification(iconId, tickerText, System.currentTimeMillis());
						
			// Each call builds a fresh RemoteViews from the library layout, and its title,
			// progress and progress_text views carry the values.
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.ssl_notification_progress);
			contentView.setTextViewText(R.id.title, contentTitle);
			contentView.setProgressBar(R.id.progress, 100, progress, false);
			notification.contentView = contentView;
			// The ongoing flag keeps the user from clearing the notification.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.contentIntent = intent;
			
			contentView.setProgressBar(R.id.progress, 100, progress, false);				
			contentView.setTextViewText(R.id.progress_text, contentText);	
			notification.when = System.currentTimeMillis();
			
			return notification;
		}
		
	}
}
