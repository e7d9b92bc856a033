/*
 * Draws the home-screen widget and wires its buttons. updateWidgetContent rebuilds the whole
 * widget: tapping the body opens MainActivity, and the play, next and previous buttons send
 * actions to MusicService, with the play button sending pause while playing. setAlbumCover changes
 * only the cover image.
 */
package com.garvetro.backspin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.garvetro.backspin.models.Song;

public class WidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// appWidgetIds is ignored; this draws with no song and the play icon.
		updateWidgetContent(context, appWidgetManager, null, false);
	}

	public static void updateWidgetContent(Context context, AppWidgetManager appWidgetManager, Song nowPlayingSong, boolean isPlaying) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		Intent intent = new Intent(context, MusicService.class);

		Intent activityIntent = new Intent(context, MainActivity.class);
		PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.widgetLL, activityPendingIntent);

		if (isPlaying) {
			intent.setAction(MusicService.ACTION_PAUSE);
		} else {
			intent.setAction(MusicService.ACTION_PLAY);
		}
		// The three service intents share component and request code 0 and differ only in action,
		// so each button gets its own PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0 , intent, PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.widgetPlayRL, pendingIntent);

		intent.setAction(MusicService.ACTION_SKIP);
		pendingIntent = PendingIntent.getService(context, 0 , intent, PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.widgetNextRL, pendingIntent);

		intent.setAction(MusicService.ACTION_REWIND);
		pendingIntent = PendingIntent.getService(context, 0 , intent, PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.widgetPreviousRL, pendingIntent);

		if (isPlaying) {
			remoteViews.setImageViewResource(R.id.widgetPlayIV, R.drawable.ic_action_pause);
		} else {
			remoteViews.setImageViewResource(R.id.widgetPlayIV, R.drawable.ic_action_play);
		}

		// For a null song the title and artist keep the layout's text.
		if (nowPlayingSong != null) {
			remoteViews.setTextViewText(R.id.widgetTitle, nowPlayingSong.getName());
			remoteViews.setTextViewText(R.id.widgetArtist, nowPlayingSong.getArtistName());
		}

		ComponentName widget = new ComponentName(context, WidgetProvider.class);
		// Replaces the whole view of every widget of this provider.
		appWidgetManager.updateAppWidget(widget, remoteViews);
	}

	public static void setAlbumCover(Context context, AppWidgetManager appWidgetManager, Bitmap cover) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		// A null cover shows the missing-album drawable.
		if (cover == null) {
			remoteViews.setImageViewResource(R.id.widgetAlbumCover, R.drawable.ic_album_missing);
		} else {
			remoteViews.setImageViewBitmap(R.id.widgetAlbumCover, cover);
		}
		ComponentName widget = new ComponentName(context, WidgetProvider.class);
		// A partial update merges only the cover, leaving the buttons and text as they are.
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteViews);
	}
}
