/*
 * Runs a service that posts scheduled local notifications while no Unity activity is current.
 * Schedules arrive as broadcasts that MyReceiver passes to setNotifiInfo, which adds or updates an
 * entry in the static notifyInfos list; messagethread polls that list every five seconds and posts
 * each entry that is due. Both sides lock messageservice.class, so list changes and a polling pass
 * never interleave. Tapping a notification opens MainActivity.
 */
package com.selreria.gun;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;

public class messageservice extends Service 
{
	private messagethread messagethread		= null;
	private Intent messageintent				= null;
	private PendingIntent messagependingintent 	= null;

	private int messagenotificationid 			= 1000;
	private Notification messagenotification	= null;
	private NotificationManager messagenotificationmanager = null;
	public static ArrayList<NotifyInfo> notifyInfos = new ArrayList<NotifyInfo>();

	private MyReceiver  receiver;  
	public static final String PERMISSION = "com.selreria.gun.permission.MESSAGE";
	

	public static class NotifyInfo
	{
		public 	int id 		= 0;
		public	String title;
		public 	String mes;
		/**
		 * Repeat interval in seconds, one day by default; all times here are epoch seconds, as the
		 * multiplication by 1000 in toString shows.
		 */
		public 	long addNext			= 24 * 60 * 60;
		public int send				= 1;
		
		public long nextSendTime	=  0;		
		/**
		 * -1 means the entry has never been sent.
		 */
		public long lastSend		= -1;
		@Override
		public String toString()
		{
			Date msd = new Date(nextSendTime * 1000);
			Date lsd = new Date(lastSend * 1000);
			return "id:" + id + " title:" + this.title + " mes:" + mes + " send:"+ send+ " nextSend:" + nextSendTime
					+ " lastSend:" + lastSend + "\ntime: " + msd + " ," + lsd;
		}
	};
	
	class messagethread extends Thread 
	{
		public boolean isrunning = true;
		
		private long interval = 5000;
		
		public void run() 
		{
			while (true == isrunning) 
			{
				try
				{
					// Notifications are only considered while UnityPlayer.currentActivity is null.
					if (UnityPlayer.currentActivity == null)
					{
						int i;
						Date now = new Date();
						int h = now.getHours();
						
						long curSecond = now.getTime() / 1000;
						
						synchronized (messageservice.class)
						{
							for(i = 0; i < notifyInfos.size(); i++)
							{
								NotifyInfo nInfo = notifyInfos.get(i);
								// A lastSend later than now is pulled back to one second before
								// now, so the checks below can still fire.
								if (nInfo.lastSend > curSecond)
									nInfo.lastSend = curSecond - 1;
							
								// Advances nextSendTime by whole intervals to the first slot after
								// lastSend: next=100, last=350, addNext=100 gives 100 + 2*100 +
								// 100 = 400.
								if (nInfo.nextSendTime <= nInfo.lastSend)
									nInfo.nextSendTime = nInfo.nextSendTime + ((nInfo.lastSend - nInfo.nextSendTime) / nInfo.addNext ) * nInfo.addNext + nInfo.addNext;
							
								// Fires only when enabled, due, not yet sent for this slot, and
								// the local hour is 8 through 22; a slot reached outside those
								// hours waits until the hour is back in range.
								if (nInfo.send != 0 && curSecond >= nInfo.nextSendTime && nInfo.lastSend < nInfo.nextSendTime && h >= 8 && h <= 22)
								{
									nInfo.lastSend = curSecond;
									nInfo.nextSendTime += nInfo.addNext;
									Log.w("notify", " send " + curSecond + " " + nInfo.toString());
									messagenotification.setLatestEventInfo(messageservice.this, nInfo.title, nInfo.mes, messagependingintent);
									messagenotificationmanager.notify(messagenotificationid, messagenotification);
									// A fresh id per post keeps earlier notifications from being
									// replaced.
									messagenotificationid++;
								}
							}
						}
					}
				}
				catch(Exception ep)
				{
					ep.printStackTrace();
				}
				try 
				{
					sleep(interval);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
		
	/**
	 * Binding is not supported; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent arg0) 
	{
		Log.w("notify", "on bind");
		return null;
	}
	
	public int onStartCommand(Intent intent, int flags, int startid) 
	{
		Log.w("notify","start command");
		// The notification template and pending intent are rebuilt on every start command.
		messagenotification = new Notification();
		messagenotification.icon			= R.drawable.app_icon;
		messagenotification.tickerText 		= "新消息";
		messagenotification.defaults 			= Notification.DEFAULT_SOUND;
		messagenotificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		messageintent 						= new Intent(this, com.selreria.gun.MainActivity.class);
		messagependingintent 					= PendingIntent.getActivity(this, 0, messageintent, 0);
		// A repeated start keeps the one thread and receiver that the first start made.
		if (messagethread == null)
		{
			messagethread 						= new messagethread();
			messagethread.isrunning 			= true;
			messagethread.start();
			
			receiver = new MyReceiver();
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ltsj.sy4399.messageservice");
			
			// Only holders of this app's signature permission may send it notifications.
			registerReceiver(receiver, filter, PERMISSION, null);
		}
		
		return super.onStartCommand(intent, flags, startid);
	}
	
	public class MyReceiver extends BroadcastReceiver 
	{
		@Override  
		public void onReceive(Context context, Intent intent) 
		{
			String mes = intent.getStringExtra("notifyinfo");
			messageservice.setNotifiInfo(mes);
		}
	}

	@Override
	public void onDestroy() 
	{
		Log.w("notify", "on destroy");
		System.exit(0);
		super.onDestroy();
	}
	
	/**
	 * Expects "id,title,message,nextSendSeconds,send", e.g. "3,Hi,Come back,5000,1"; a comma
	 * inside the title or message shifts the fields. An existing id is updated in place, keeping
	 * its lastSend and addNext, and a parse error or missing field is logged and leaves the list
	 * unchanged.
	 */
	public static synchronized void setNotifiInfo(String info)
	{
		try
		{
			Log.w("notify", "setnotifinifo " + info);
			String[] infos = info.split(",");
			
			int id = Integer.parseInt(infos[0]);
			String title = infos[1];
			String mes = infos[2];
			long nSend = Long.parseLong(infos[3]);
			int send = Integer.parseInt(infos[4]);

			NotifyInfo nInfo = null;
			int i;
			for( i = 0; i < notifyInfos.size(); i++)
			{
				if (notifyInfos.get(i).id == id)
				{
					nInfo = notifyInfos.get(i);
					break;
				}
			}
			
			if (nInfo == null)
			{
				nInfo = new NotifyInfo();
				Log.w("notify", "create new notify");
				notifyInfos.add(nInfo);
			}
			
			nInfo.id 			= id;
			nInfo.mes			= mes;
			nInfo.nextSendTime 	= nSend;
			nInfo.title 		=title;
			nInfo.send			= send;
			
			for(i = 0; i< notifyInfos.size(); i++)
			{
				Log.w("notify", i +": " + notifyInfos.get(i).toString());
			}
		}
		catch (Exception ep)
		{
			ep.printStackTrace();
		}
	}
	
	public String getservermessage()
	{
		return "yes!";
	}
}
