/*
 * Pulls the server's notice list and turns each notice into stored unread or guide counts, local
 * broadcasts, and optionally a status-bar notification whose tap comes back to this same receiver.
 * The constructor registers this object for the push action, so unregister() must be called once
 * it is no longer needed. syncNotices() sends the request, and on success processNotices() handles
 * the batch. onReceive() handles notification taps: a type 1 notice starts a silent download and a
 * type 4 notice opens a web page. Taps are accepted only when they carry the token of the current
 * process.
 */
package cn.velnebex.aider.dotalegend.business;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.NoticePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.PagedListPojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.PullNoticeListRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.page.WebAppPage;
import cn.velnebex.aider.dotalegend.service.DownloadService;

import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

public class AppSyncNotice extends BroadcastReceiver {
	/**
	 * Starting notification id; each popped notice takes the next id, so each one gets its own
	 * status-bar entry rather than replacing the last one.
	 */
	private final int baseNotifyId = 0x11;
	/**
	 * Starting PendingIntent request code; a distinct code per notice keeps each PendingIntent
	 * separate, so FLAG_CANCEL_CURRENT on one does not wipe another's extras.
	 */
	private final int basePendingCode = 4;
	private int nextNotifyId = baseNotifyId;
	private int nextPendingCode = basePendingCode;

	/**
	 *一键更新
	 */
	private final int typeAppUpdate = 1;

	private final int typeReserved2 = 2;
	private final int typeReserved3 = 3;
	/**
	 *跳转网页
	 */
	private final int typeWebPage = 4;
	/**
	 *未读数通知
	 */
	private final int typeUnreadCounts = 5;
	/**
	 *新的攻略通知
	 */
	private final int typeGuide = 6;

	private final String noticeIntentKey = "notice_intent";
	private final String noticeTokenKey = "notice_token";

	/**
	 * Generated once per class load, so notifications posted by an earlier process no longer match
	 * after a restart and their taps are dropped in onReceive.
	 */
	private static final String noticeToken = UUID.randomUUID().toString();

	private PullNoticeListRequest client;
	private MainApp app;
	private Context context;
	private NotificationManager notificationManager;
	private LocalBroadcastManager localBroadcast;
	private int iconId;

	public AppSyncNotice(Context context)
	{
		app = MainApp.getInstance();
		this.context = context;
		client = new PullNoticeListRequest();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		localBroadcast = LocalBroadcastManager.getInstance(context);
		// Registered with the caller's context, which must stay alive until unregister() is
		// called.
		context.registerReceiver(this, new IntentFilter("com.muji.dotalegend.action.NOTICE_PUSH_ACTION"));
		// Resolved once here; it is 0 when the reflective lookup fails.
		iconId = findSystemIconId();
	}

	/**
	 * 取得系统通知中小图标的id.反射的方式有一定兼容性问题
	 */
	private static int findSystemIconId() {
		// Any failure, such as a missing internal class or field, is swallowed and leaves this at
		// 0.
		int idIcon = 0;
		try {
			Class<?> idClz = Class.forName("com.android.internal.R$id");
			Field fieldIcon = idClz.getField("icon");
			fieldIcon.setAccessible(true);
			// The field is static, hence the null instance argument.
			idIcon = fieldIcon.getInt(null);
		} catch (Exception e) {
		}
		return idIcon;
	}

	public final void syncNotices()
	{
		// On success the generic BasePojo is cast to the paged notice list; failures are ignored,
		// so nothing changes until the next sync.
		client.send(new Callback<PagedListPojo<NoticePojo>>() {
			@Override
			public void onSuccess(BasePojo data) {
				AppSyncNotice.this.processNotices(((PagedListPojo<NoticePojo>)data).list);
			}

			@Override
			public void onFailure(Exception cause) {

			}
		});
	}

	public final void unregister()
	{
		context.unregisterReceiver(this);
	}

	private void processNotices(List<NoticePojo> list)
	{
		// One editor covers the whole batch and is committed after the loop; each notice is
		// checked by all three independent branches below.
		SharedPreferences.Editor editor = MainApp.getInstance().getPreferences().edit();

		for(NoticePojo noticePojo:list)
		{
			// Counts are applied only for a logged-in user; a count of zero or less leaves the
			// stored value unchanged and sends no broadcast.
			if(noticePojo.type == typeUnreadCounts && app.isLoggedIn())
			{
				if(noticePojo.newReplyCount > 0)
				{
					localBroadcast.sendBroadcast(new Intent("local.NEW_REPLY_ARRIVAL_ACTION"));
					editor.putInt("pref_unread_poster_count", noticePojo.newReplyCount);
				}

				if(noticePojo.newCommentCount > 0)
				{
					localBroadcast.sendBroadcast(new Intent("local.NEW_COMMENT_ARRIVAL_ACTION"));
					editor.putInt("pref_unread_comment_count", noticePojo.newCommentCount);
				}

				if(noticePojo.newCustomCount > 0)
				{
					localBroadcast.sendBroadcast(new Intent("local.NEW_CUSTOM_ARRIVAL_ACTION"));
					editor.putInt("pref_unread_custom_count", noticePojo.newCustomCount);
				}

				if(noticePojo.newPraiseCount > 0)
				{
					localBroadcast.sendBroadcast(new Intent("local.NEW_PRAISE_ARRIVAL_ACTION"));
					editor.putInt("pref_unread_praise_count", noticePojo.newPraiseCount);
				}
			}

			if(noticePojo.type == typeGuide && noticePojo.newGuideCount > 0)
			{
			    //新攻略通知
			    editor.putInt("pref_new_guide_count", noticePojo.newGuideCount).commit();
			    // The count is committed before the broadcast, so receivers that read the
			    // preference on this broadcast see the new value.
			    localBroadcast.sendBroadcast(new Intent("local.NEW_GUIDE_COUNT_ACTION"));
			}

			if(noticePojo.needPop > 0)
			{
				// The counters are post-incremented and wrap negative after Integer.MAX_VALUE;
				// they then restart from their base values.
				if(nextPendingCode < 0)
				{
					nextPendingCode = basePendingCode;
				}

				if(nextNotifyId < 0)
				{
					nextNotifyId = baseNotifyId;
				}

				Intent intent = new Intent();
				intent.setAction("com.muji.dotalegend.action.NOTICE_PUSH_ACTION");
				// Limiting the intent to this package keeps the tap from reaching other apps'
				// receivers.
				intent.setPackage(context.getPackageName());
				intent.putExtra(noticeIntentKey, noticePojo);
				intent.putExtra(noticeTokenKey, noticeToken);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nextPendingCode++, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		        Notification notification =
		                new NotificationCompat.Builder(context)
		                        .setSmallIcon(R.drawable.icon_notify)
		                        .setContentTitle(noticePojo.title)
		                        .setContentText(noticePojo.content)
		                        .setAutoCancel(true)
		                        .setDefaults(Notification.DEFAULT_SOUND)
		                        .setContentIntent(pendingIntent)
		                        .build();
				// When the built notification has a content view, the view at the reflected system
				// icon id is given icon_smooth.
				if (notification.contentView != null) notification.contentView.setImageViewResource(iconId, R.drawable.icon_smooth);
				notificationManager.notify(nextNotifyId++, notification);

				MobclickAgent.onEvent(context, "message_show", String.valueOf(noticePojo.id));
			}
		}

		editor.commit();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing or foreign token ends handling before the notice is read.
		if(!noticeToken.equals(intent.getStringExtra(noticeTokenKey)))
		{
			return;
		}

		NoticePojo noticePojo = intent.getParcelableExtra(noticeIntentKey);
		new StringBuilder("notice click flag:").append(noticePojo.type);
		MobclickAgent.onEvent(this.context, "message_click", String.valueOf(noticePojo.id));

		switch (noticePojo.type)
		{
		case typeAppUpdate:
			// Starts a silent download of pkgDownUrl, labelled with the app_updating text.
			DownloadService.startSilentDownload(this.context, this.context.getText(R.string.app_updating).toString(), this.context.getPackageName(), noticePojo.pkgDownUrl);
			break;
		case typeWebPage:
		{
	        Intent openIntent = new Intent(context, WebAppPage.class);
			openIntent.putExtra("title", noticePojo.title);
			openIntent.putExtra("flexible_url", noticePojo.openUrl);
			openIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			// The receiver's context is not an activity, so a running app needs
			// FLAG_ACTIVITY_NEW_TASK to start the page.
			if(MainApp.getInstance().isAppRunning())
			{
				openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				openIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				this.context.startActivity(openIntent);
			}
			else
			{
				//应用未运行时,带上父级页面栈再打开
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
				stackBuilder.addParentStack(openIntent.getComponent());
				stackBuilder.addNextIntent(openIntent);
				stackBuilder.startActivities();
			}
			break;
		}
		// Other types only record the click event above.
		default:
			break;
		}
	}
}
