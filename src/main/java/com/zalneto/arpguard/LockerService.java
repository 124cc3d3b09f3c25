/*
 * Runs a foreground Android service that watches the Wi-Fi gateway's ARP entry and reacts when its
 * MAC differs from a remembered baseline. onStartCommand reads the settings and picks a mode from
 * regim: 0 watches and alerts, 2 watches, alerts and pins a static entry through Shell, and 1 only
 * pins a static gateway entry each time the network changes. Worker threads poll every TIMEOUT ms
 * and share state through the application object my_data (addresses, BSSID, enable flag) and the
 * stoped field. Each loop ends when either the flag is cleared or stoped is set, then resets
 * my_data and removes the foreground notification. Alerts and shell errors go to the main thread
 * through the handler h.
 */
package com.zalneto.arpguard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.app.NotificationCompat.InboxStyle;
import android.text.format.Formatter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class LockerService extends Service 
{
	/**
	 * The gateway MAC read on the latest detection poll; the posted alert Runnable reads this
	 * field when it runs, not a copy taken at posting time.
	 */
	private String arp_mac_now;
	
	/**
	 * MAC strings from TrustedAddresses; a gateway MAC found here is not treated as an attack, and
	 * in mode 1 it stops a static entry from being set.
	 */
	private ArrayList<String> trusted_addrs;
	/**
	 * Application-wide state shared by every thread here: baseline IPs, gateway MAC, BSSID and the
	 * enable flag that keeps the loops running.
	 */
	private AplicationData my_data;
	private Context context;
	private Handler h;

	/**
	 * Poll interval in milliseconds used by every worker loop.
	 */
	private int TIMEOUT = 5000;
	private boolean RECOVERY = false;
	/**
	 * When true, the access point BSSID is stored as the expected gateway MAC unless it is empty
	 * or all zeros.
	 */
	private boolean BSSID_ANALIS = false;
	/**
	 * Set only by onDestroy; every loop checks it together with my_data.get_enable().
	 */
	private boolean stoped = false;
	/**
	 * locker runs either the detection loop or the static-entry loop; monitor exists only when the
	 * persistent notification is enabled.
	 */
	private Thread locker = null, monitor = null;
	private boolean always_show = false, WITHOUT_ICON = false;

	private boolean WIFI_KILL, W_SOUND, W_VIBRO;
	/**
	 * 0 = detect and alert, 1 = static gateway entry only, 2 = detect and pin a static entry
	 * instead of stopping.
	 */
	private int regim = 0;
	/**
	 * Id shared by the foreground notification and the monitor updates; attack and shell-error
	 * alerts use id 0 so they stay separate.
	 */
	private int NOTIFICATION_ALWAYS_ID = 1;
	private String res = "";
	/**
	 * 0 selects the multi-line inbox layout; any other value gives a single content line.
	 */
	private int NOTIF_SINGLEILINE_MODE = 1;
	
	
	/**
	 * Returns null, so clients cannot bind; the service only runs when started.
	 */
	@Override
	public IBinder onBind(Intent arg0) 
	{
		
		return null;
	}

	@Override
	public void onCreate() 
	{
		
		super.onCreate();
		
		// The cast holds only if the manifest's application class is AplicationData.
		my_data = (AplicationData) getApplication();
		my_data.set_enable(true);
		
		context = this;
	}

	@Override
	public void onDestroy() 
	{
		
		super.onDestroy();
		
		// Set before the interrupts so a thread woken from sleep sees it and breaks out instead of
		// continuing.
		stoped = true;
		
		// monitor is created only when always_show is set; the caught NullPointerException covers
		// a thread that was never started.
		if(always_show)
		{
			try
			{
				monitor.interrupt();
			}
			catch(NullPointerException e){}
		}
		
		try
		{
			locker.interrupt();
		}
		catch(NullPointerException e){}
		
		// The shell is opened only in modes 1 and 2, so it is only closed for them.
		if(regim == 1 || regim == 2)
		{
			try 
			{
				Shell.closeShell();
			} 
			catch (Exception e){}
		}
	}

	/**
	 * Settings are re-read on every start command, so changes take effect the next time the
	 * service is started.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		my_data.set_enable(true);
		
		SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
		
		regim 					= sp.getInt    ("regim", 0);
		NOTIF_SINGLEILINE_MODE 	= sp.getInt    ("notif_view_mode", 1);
		boolean always_work 	= sp.getBoolean("alwayswork", false);
		always_show 			= sp.getBoolean("alwaysshow", false);
		WITHOUT_ICON 			= sp.getBoolean("noicon", false);
	
		
		if(always_show)
		{
			// The foreground notification is posted before the monitor starts, so the monitor's
			// notify calls replace it under the same id.
			startForeground(NOTIFICATION_ALWAYS_ID, MonitorNotification("", "", ""));
			
			notification_monitor();
		}
		else
		{
			startForeground(NOTIFICATION_ALWAYS_ID, NotificationStart());
		}

		if(regim == 1 || regim == 2)
		{
			// Failures opening the shell are ignored here; they surface later when Shell.cmd
			// returns false in set_static_gateway.
			try 
			{
				Shell.getShell(LockerService.this);
			} 
			catch (Exception e)
			{
				
			}
		}
		
			
		if(regim == 0 || regim == 2)
		{
			arp_table_prov();
		}
		
		if(regim == 1)
		{
			static_addrs_add();
		}
		
		// START_STICKY asks the system to recreate the service after it is killed when
		// "alwayswork" is set.
		return always_work ? START_STICKY : START_NOT_STICKY;
	}
	
	/**
	 * Starts the detection loop. The first connected poll on a network only records a baseline
	 * through set_addresses; later polls compare the live ARP MAC of the gateway against it.
	 */
	private void arp_table_prov()
	{
		trusted_addrs = (new TrustedAddresses(this.context)).get_trusted_addrs();
		
		h = new Handler(getMainLooper());
		
		SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
		
		WIFI_KILL 		= sp.getBoolean("wifikill", true);
		W_SOUND   		= sp.getBoolean("warningsound", true);
		W_VIBRO   		= sp.getBoolean("warningvibrate", true);
		BSSID_ANALIS 	= sp.getBoolean("bssidanalis", false);
		
		// In mode 2 the response is a static ARP entry, so Wi-Fi stays on.
		if(regim == 2) WIFI_KILL = false;
		
		locker = new Thread(new Runnable()
		{
			public void run()
			{
				while(my_data.get_enable() && !stoped)
				{
					NetworkInfo netInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					
					
					if(!netInfo.isConnected())
					{
						// Clearing the baseline makes the next connected poll take the relearn
						// branch, because the stored MAC is then empty.
						my_data.set_gateway_ip("");
						my_data.set_my_ip("");
						my_data.set_gateway_mac("");
						my_data.set_bssid("");
						
						try
						{
							Thread.sleep(TIMEOUT);
						}
						catch(InterruptedException e)
						{
							if(my_data.get_enable() && !stoped) continue;
							else break;
						}
					}
					else
					{
						WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
						
						String my_ip      = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
						String gateway_ip = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway); 
						String bssid 	  = wifiManager.getConnectionInfo().getBSSID();
						
						// A null BSSID becomes "" so the equals comparison with the stored value
						// works.
						if(bssid == null) bssid = "";
						
						String my_data_ip           = my_data.get_my_ip();
						String my_data_gateway_ip   = my_data.get_gateway_ip();
						String my_data_gateway_mac  = my_data.get_gateway_mac();
						
						// Example: roaming to another access point with the same gateway IP
						// changes the BSSID, so the baseline is relearnt instead of the new MAC
						// being flagged.
						if(!my_data.get_bssid().equals(bssid) || !my_data_ip.equals(my_ip) || !my_data_gateway_ip.equals(gateway_ip) || my_data_gateway_mac.isEmpty())
						{
							set_addresses();
							
							try
							{
								Thread.sleep(TIMEOUT);
							}
							catch(InterruptedException e)
							{
								if(my_data.get_enable() && !stoped) continue;
								else break;
							}
						}
						else
						{
							arp_mac_now = get_gateway_mac(gateway_ip);
						
							// Empty means the gateway has no ARP entry even after the ping, so
							// this round is skipped.
							if(arp_mac_now.isEmpty())
							{
				              	 try
				            	 {
				            		 Thread.sleep(TIMEOUT);
				            	 }
				            	 catch(InterruptedException e)
				            	 {
				            		 if(my_data.get_enable() && !stoped) continue;
				            		 else break;
				            	 }
							}
							else
							{
								// Example: baseline aa:aa:aa:aa:aa:aa and live entry
								// bb:bb:bb:bb:bb:bb that is not trusted posts an alert. With BSSID
								// analysis the baseline is the access point BSSID, so that address
								// is what gets compared.
								if(!my_data_gateway_mac.equals(arp_mac_now))
								{
									if(trusted_addrs.contains(arp_mac_now))
			                         {
			                     		 try
			                     		 {
			                     			 Thread.sleep(TIMEOUT);
			                     			 // Continuing inside the try skips the shared sleep at
			                     			 // the end of this branch, so a trusted change costs
			                     			 // one TIMEOUT, not two.
			                     			 continue;
			                     		 }
			                     		 catch(InterruptedException e)
			                     		 {
			                     			 if(my_data.get_enable() && !stoped) continue;
			                     			 else break;
			                     		 }
			                         }
			                         else
			                         {
				                    	 // The response runs on the main thread while this thread
				                    	 // sleeps and keeps polling. The baseline is not changed,
				                    	 // so in mode 2 every poll that still sees the mismatch
				                    	 // posts another alert.
				                    	 h.post(new Runnable()
					                     {
											public void run() 
											{
												// Looks up which IP the offending MAC answers for;
												// "unknown" is the marker AttackNotification checks
												// before showing the IP.
												String ip = ARP.get_arp_ip(arp_mac_now, my_data.get_gateway_ip());
												
												if(ip.isEmpty())
												{										
													ip = "unknown";
												}
												
												AttackNotification(arp_mac_now, ip);
												
												if(W_VIBRO)
												{	
													((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000L);
												}
												
												if(WIFI_KILL)
												{
													((WifiManager) getBaseContext().getSystemService(WIFI_SERVICE)).setWifiEnabled(false);
												}	
																
												// A logging failure is swallowed so the Wi-Fi,
												// static-entry and stop steps still run.
												try
							            		{
							            			(new Logs(context)).add_line(arp_mac_now+" "+ip+" "+(new Vendor(context)).get_vendor_by_mac(arp_mac_now));
						            			} 
							            		catch (Exception e){}
												
												// Mode 2 pins the gateway IP to the stored baseline
												// MAC. Otherwise, clearing the flag ends the loops
												// and stopSelf leads to onDestroy.
												if(regim == 2)
						            			{
													set_static_gateway(my_data.get_gateway_ip(), my_data.get_gateway_mac());
						            			}
						            			else
						            			{
						            				my_data.set_enable(false);
									            	stopSelf();
						            			}
											}
					                     });
			                         }
								}
								
								try
								{
									Thread.sleep(TIMEOUT);
								}
								catch(InterruptedException e)
								{
									if(my_data.get_enable() && !stoped) continue;
									else break;
								}
							}	
						}
					}
				}
				
				// Cleanup after the loop: clears the shared state and removes the foreground
				// notification.
				my_data.reset();
				stopForeground(true);
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ALWAYS_ID);
			};	
		});
		locker.start();
	}
	
	/**
	 * Returns the ARP MAC for the gateway, or "" if it is still missing after one ping with a 500
	 * ms timeout; ping errors are ignored.
	 */
	private String get_gateway_mac(String gateway_ip)
	{
		String mac = ARP.get_arp_mac(gateway_ip);
		
		if(mac.isEmpty())
		{
			// ping the gateway so that it shows up in the ARP table
			try
			{
				InetAddress.getByName(gateway_ip).isReachable(500);
			}
			catch (UnknownHostException e) {}
			catch (IOException e){}
			
			mac = ARP.get_arp_mac(gateway_ip);
		}
			
		return mac;
	}
	
	
	
	/**
	 * Records the current network as the baseline. If reading Wi-Fi info throws, all four values
	 * are cleared so the next poll retries.
	 */
	private void set_addresses()
	{
		String my_ip, gateway_ip, bssid;
		
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		
		try
		{
			my_ip      = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
			gateway_ip = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway); 
			bssid 	   = wifiManager.getConnectionInfo().getBSSID();
			
			if(bssid == null) bssid = "";
		}
		catch(Exception e)
		{
			my_data.set_gateway_ip("");
			my_data.set_my_ip("");
			my_data.set_gateway_mac("");
			my_data.set_bssid("");
			
			return;
		}
		
		my_data.set_gateway_ip(gateway_ip);
		my_data.set_my_ip(my_ip);
		my_data.set_bssid(bssid);
		
		
		if(!BSSID_ANALIS)
		{	
			my_data.set_gateway_mac(get_gateway_mac(gateway_ip));
		}
		else
		{
			// Example: a BSSID of "00:00:00:00:00:00" falls back to the ARP lookup instead of
			// being stored as the gateway MAC.
			if(bssid == null || bssid.isEmpty() || bssid.equals("00:00:00:00:00:00"))
			{
				my_data.set_gateway_mac(get_gateway_mac(gateway_ip));
			}
			else
			{
				my_data.set_gateway_mac(bssid);
			}
		}
	}
	
	
	/**
	 * Builds the persistent monitor notification; the start call passes empty strings, so its
	 * title is just "Gateway is ".
	 */
	private Notification MonitorNotification(String ip, String mac, String flag)
	{
		NotificationCompat.Builder mBuilder = new Builder(LockerService.this).setContentTitle("Gateway is "+flag);
		
		// Picks a different small icon from Lollipop on.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) mBuilder.setSmallIcon(R.drawable.guard_enabled_notif);
		else mBuilder.setSmallIcon(R.drawable.guard_enabled_notif_small);
		
		if(NOTIF_SINGLEILINE_MODE == 0)
		{
			InboxStyle inboxStyle = new InboxStyle();
						
			inboxStyle.addLine(ip);
			inboxStyle.addLine(mac);
			
			mBuilder.setStyle(inboxStyle);
		}
		else mBuilder.setContentText(ip + "    " + mac);
		
		PendingIntent pIntent2 = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(pIntent2);
		
		// Minimum priority lowers how prominently the persistent notification is shown.
		if(WITHOUT_ICON) mBuilder.setPriority(Notification.PRIORITY_MIN);
		
		return mBuilder.build();
	}
	
	
	private Notification MonitorNotificationNotConnect()
	{
		NotificationCompat.Builder mBuilder = new Builder(LockerService.this).setContentTitle("Gateway monitoring").setContentText("Wi-Fi: not connected");
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) mBuilder.setSmallIcon(R.drawable.guard_enabled_notif);
		else mBuilder.setSmallIcon(R.drawable.guard_enabled_notif_small);
		
		PendingIntent pIntent2 = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(pIntent2);
		
		if(WITHOUT_ICON) mBuilder.setPriority(Notification.PRIORITY_MIN);
		
		return mBuilder.build();
	}
	

	/**
	 * Starts the thread that rewrites the persistent notification only when the connection state
	 * or the gateway's IP, MAC or ARP flag changes, so an unchanged poll posts nothing.
	 */
	private void notification_monitor()
	{
		monitor = new Thread(new Runnable()
		{
			public void run()
			{
				// 3 is neither 0 (disconnected) nor 1 (connected), so the first poll always posts
				// a notification.
				int connection_state = 3;
				
				String flag = "";
				String gateway_ip = "";
				String gateway_mac = "";
				String old_flag = "";
				String old_gateway_ip = "";
				String old_gateway_mac = "";
				
				
				while(my_data.get_enable() && !stoped)
				{
					NetworkInfo netInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	
					if(!netInfo.isConnected())
					{
						if(connection_state != 0)
						{
							// Clearing the remembered values makes the first poll after
							// reconnecting differ from them and post an update.
							old_gateway_ip = "";
							old_gateway_mac = "";
							old_flag = "";
							
							connection_state = 0;
							
							((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ALWAYS_ID, MonitorNotificationNotConnect());
						}
						else
						{
							try
							{
								Thread.sleep(TIMEOUT);
							}
							catch(InterruptedException e)
							{
								if(my_data.get_enable() && !stoped) continue;
								else break;
							}
							
							// Skips the sleep at the end of the loop, which would otherwise double
							// the wait.
							continue;
						}
					}
					else
					{
						WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

						gateway_ip = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway); 
						gateway_mac = ARP.get_arp_mac(gateway_ip);
						
						flag = ARP.get_arp_last_flag();
						
						if(old_gateway_ip.equals(gateway_ip) && old_gateway_mac.equals(gateway_mac) && old_flag.equals(flag))
						{
							try
							{
								Thread.sleep(TIMEOUT);
							}
							catch(InterruptedException e)
							{
								if(my_data.get_enable() && !stoped) continue;
								else break;
							}
							
							continue;
						}
						else
						{
							old_gateway_ip = gateway_ip;
							old_gateway_mac = gateway_mac;
							old_flag = flag;
							
							connection_state = 1;
							
							// flag 0x6 marks a static ARP entry
							String state_tag = flag.equals("0x6") ? "static" : "non static";
							
							((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ALWAYS_ID, MonitorNotification(gateway_ip, gateway_mac, state_tag));
						}
					}
					
					
					try
					{
						Thread.sleep(TIMEOUT);
					}
					catch(InterruptedException e)
					{
						if(my_data.get_enable() && !stoped) continue;
						else break;
					}
				}
				if(always_show) (((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))).cancel(NOTIFICATION_ALWAYS_ID);
			};	
		});
		monitor.start();
	}
	
	
	/**
	 * Posts the attack alert under id 0; a new alert replaces the previous one, and it is not
	 * removed when the foreground notification is.
	 */
	private void AttackNotification(String mac, String ip)
	{
		String attack_message = "ARP Spoofing detected";
		
		if(BSSID_ANALIS) attack_message += " (BSSID analysis is active)";
		
		NotificationCompat.Builder mBuilder = new Builder(LockerService.this).setContentTitle(attack_message);
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) mBuilder.setSmallIcon(R.drawable.guard_disabled_notif);
		else mBuilder.setSmallIcon(R.drawable.guard_disabled_notif_small);
		
		if(NOTIF_SINGLEILINE_MODE == 0)
		{ 
			mBuilder.setContentText("Attacker info:");
			
			InboxStyle inboxStyle = new InboxStyle();
			
			inboxStyle.addLine("Attacker address:");
			inboxStyle.addLine(mac);
			inboxStyle.addLine(ip);
			
			mBuilder.setStyle(inboxStyle);
		}
		else
		{
			// "unknown" is the value the caller sets when no IP was found, so only the MAC is
			// shown.
			if(!ip.equals("unknown")) mBuilder.setContentText(mac+" ("+ip+")");
			else                      mBuilder.setContentText(mac);
		}
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		
		notificationIntent.putExtra("type", 1);
		notificationIntent.putExtra("ip", ip);
		notificationIntent.putExtra("mac", mac);
		
		// Request code 0 and the MainActivity target match the other PendingIntents here, and
		// extras do not count when matching, so FLAG_UPDATE_CURRENT writes type, ip and mac into
		// that shared PendingIntent.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(pIntent);
		
		// The default notification sound plays only when the warning-sound setting is on.
		if(W_SOUND) mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, mBuilder.build());
	}
	
	/**
	 * Foreground notification used when the gateway monitor is off.
	 */
	private Notification NotificationStart()
	{
		NotificationCompat.Builder mBuilder = 
				new Builder(LockerService.this)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(getResources().getString(R.string.service_started));
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) mBuilder.setSmallIcon(R.drawable.guard_enabled_notif);
		else mBuilder.setSmallIcon(R.drawable.guard_enabled_notif_small);
		
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(pIntent);
		
		if(WITHOUT_ICON) mBuilder.setPriority(Notification.PRIORITY_MIN);
		
		return mBuilder.build();
	}
	
	
	/**
	 * Error notification for a failed shell command; auto-cancel removes it once tapped.
	 */
	private Notification NotificationIOError()
	{
		NotificationCompat.Builder mBuilder = new Builder(LockerService.this).setContentTitle(getResources().getString(R.string.app_name)).setAutoCancel(true).setContentText("Error: can not get shell");
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) mBuilder.setSmallIcon(R.drawable.guard_disabled_notif);
		else mBuilder.setSmallIcon(R.drawable.guard_disabled_notif_small);
		
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(pIntent);
		
		return mBuilder.build();
	}
	
	
	/**
	 * Runs "arp -s <ip> <mac>" on its own thread so the caller is not blocked. On failure it posts
	 * the error on the main thread and clears the enable flag, so the locker loop ends at its next
	 * check.
	 */
	private void set_static_gateway(String gateway_ip, String gateway_mac)
	{
		final String command = "arp -s "+gateway_ip+" "+gateway_mac;
		
		new Thread(new Runnable()
		{
			public void run() 
			{
				if(!Shell.cmd(command))
				{
					h.post(new Runnable()
					{
						public void run()
						{
							((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, NotificationIOError());
						}
					});
					
					my_data.set_enable(false);
				}
			}
		}).start();
	}
	
	/**
	 * Starts the mode 1 loop. On each new gateway IP or BSSID it waits for a non-empty gateway MAC
	 * and pins it with a static ARP entry unless it is trusted.
	 */
	private void static_addrs_add()
	{
		trusted_addrs = (new TrustedAddresses(this.context)).get_trusted_addrs();
		
		h = new Handler(getMainLooper());
		
		final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
		
		BSSID_ANALIS = sp.getBoolean("bssidanalis", false);
		
		locker = new Thread(new Runnable()
		{
			public void run()
			{
				while(my_data.get_enable() && !stoped)
				{
					NetworkInfo netInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					
					WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
					
					// Read before the connectivity check; these values are only used when Wi-Fi is
					// connected.
					final String gateway_ip = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
					String bssid = wifiManager.getConnectionInfo().getBSSID();
					
					if(bssid == null) bssid = "";
					
					if(!netInfo.isConnected())
					{
						// Clearing these makes the next connection count as a new network.
						my_data.set_gateway_ip("");
						my_data.set_bssid("");
						
						try
						{
							Thread.sleep(TIMEOUT);
						}
						catch(InterruptedException e)
						{
							if(my_data.get_enable() && !stoped) continue;
							else break;
						}
					}
					else
					{
						if(!my_data.get_gateway_ip().equals(gateway_ip) || !my_data.get_bssid().equals(bssid))
						{
							my_data.set_gateway_ip(gateway_ip);
							my_data.set_bssid(bssid);
							
							String gateway_mac;
							
							// Retries every 250 ms until a MAC is found; it also exits when
							// interrupted while disabled or stopped.
							while(true)
							{
								if(!BSSID_ANALIS) gateway_mac = get_gateway_mac(gateway_ip);
								else
								{
									gateway_mac = wifiManager.getConnectionInfo().getBSSID();
									
									if(gateway_mac == null || gateway_mac.isEmpty() || gateway_mac.equals("00:00:00:00:00:00"))
									{
										gateway_mac = get_gateway_mac(gateway_ip);
									}
								}
								
								try
								{
									Thread.sleep(250L);
								}
								catch(InterruptedException e)
								{
									if(!my_data.get_enable() || stoped) break;
								}

								if(!gateway_mac.isEmpty()) break;
							}
							
							
							// Pins the entry when no addresses are trusted, or when neither a
							// fresh ARP lookup nor the chosen MAC is trusted. Example: BSSID
							// analysis picks the BSSID, and the ARP lookup gives the router MAC;
							// if either is listed, nothing is set.
							if(trusted_addrs.size() < 1 ||(
								!trusted_addrs.contains(get_gateway_mac(gateway_ip)) &&
								!trusted_addrs.contains(gateway_mac)))
							{
								set_static_gateway(gateway_ip, gateway_mac);
							}
							
							// With "autodisable", monitoring ends after the first network is
							// handled.
							if(sp.getBoolean("autodisable", false))
							{
								my_data.reset();
								stopForeground(true);
								
								((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ALWAYS_ID);
								// Returns directly because the same cleanup as after the loop was
								// just done.
								return;
							}
						}
						
						try
						{
							Thread.sleep(TIMEOUT);
						}
						catch(InterruptedException e)
						{
							if(my_data.get_enable() && !stoped) continue;
							else break;
						}
					}	
				}
				
				my_data.reset();
				stopForeground(true);
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ALWAYS_ID);
			};	
		});
		locker.start();
	}
}
