package com.zalneto.arpguard;

import static com.zalneto.arpguard.LockerServiceTest.GATEWAY;
import static com.zalneto.arpguard.LockerServiceTest.GATEWAY_MAC;
import static com.zalneto.arpguard.LockerServiceTest.TABLE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start example: plays the phone's part. It launches MainActivity as the launcher would, runs
 * the LockerService that it started on a connected Wi-Fi, and prints each notification that the
 * app posts for -Dseconds (30 by default); then it destroys the service and prints the attack log.
 * -Dregim puts that mode into the settings, as a settings screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample 
{
	@Test
	public void run() throws Exception
	{
		AplicationData app = (AplicationData) RuntimeEnvironment.getApplication();
		
		if(System.getProperty("regim") != null) app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("regim", Integer.getInteger("regim")).commit();
		
		LockerServiceTest.wifi(app, true);
		
		if(!LockerServiceTest.read(TABLE).contains(GATEWAY + " "))
		{
			FileWriter out = new FileWriter(TABLE, true);
			out.write(LockerServiceTest.entry(GATEWAY, GATEWAY_MAC, "REACHABLE") + "\n");
			out.close();
		}
		System.out.println("ARP table: " + TABLE);
		
		Robolectric.buildActivity(MainActivity.class).setup();
		ServiceController<LockerService> service = Robolectric.buildService(LockerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		HashMap<Integer, Notification> shown = new HashMap<Integer, Notification>();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
		
		while(System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			
			for(StatusBarNotification posted : shadowOf(manager).getActiveNotifications())
			{
				Notification n = posted.getNotification();
				
				if(shown.put(posted.getId(), n) == n) continue;
				
				CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
				
				System.out.println("notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (lines == null ? "" : " | " + String.join(" / ", lines)));
			}
			
			Thread.sleep(200);
		}
		
		service.destroy();
		
		String logs = LockerServiceTest.read(new File(app.getFilesDir(), "logs"));
		
		if(!logs.isEmpty()) System.out.print("logs:\n" + logs);
	}
}
