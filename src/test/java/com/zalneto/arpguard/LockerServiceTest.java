/*
 * Drives LockerService under Robolectric against an ARP table file whose path comes from the
 * ARP_TABLE environment variable. Each test writes table lines, settings and private files, starts
 * the service on a faked connected Wi-Fi, then polls the main looper until notifications, the
 * table, the logs file or AplicationData reach the expected values. Notification id 1 is the
 * running guard's and id 0 the alert's, as the assertions use them. setUp and tearDown bracket
 * every test with a one-line table and a closed Shell, and the static helpers are shared with
 * StartExample.
 */
package com.zalneto.arpguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The guard's jobs, run as the app runs them: LockerService on the stand-in ARP table of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class LockerServiceTest 
{
	static final String GATEWAY = "127.0.0.1", MY_IP = "127.0.0.2", ATTACKER_IP = "127.0.0.3";
	static final String GATEWAY_MAC = "00:1d:0f:11:22:33";   // TP-LINK
	static final String ATTACKER_MAC = "00:e0:4c:44:55:66";  // Realtek
	static final String BSSID = "00:1d:0f:aa:bb:cc";
	/**
	 * If ARP_TABLE is unset, getenv returns null and new File(null) throws NullPointerException,
	 * so class initialisation fails for every test.
	 */
	static final File TABLE = new File(System.getenv("ARP_TABLE"));
	
	private AplicationData app;
	/**
	 * Non-null only while a service built here is running; tearDown uses it to decide whether
	 * stop() is needed.
	 */
	private ServiceController<LockerService> controller;
	
	@Before
	public void setUp() throws IOException
	{
		app = (AplicationData) RuntimeEnvironment.getApplication();
		// Every test starts from a table holding only GATEWAY at GATEWAY_MAC in state REACHABLE.
		table(entry(GATEWAY, GATEWAY_MAC, "REACHABLE"));
	}
	
	@After
	public void tearDown()
	{
		// The service is destroyed and its cleanup awaited before the shell is closed.
		if(controller != null) stop();
		Shell.closeShell();
	}
	
	
	/**
	 * A line of the ARP table, as `ip neighbour show` prints it.
	 */
	static String entry(String ip, String mac, String state)
	{
		return ip + " dev wlan0 lladdr " + mac + " " + state;
	}
	
	static void table(String... lines) throws IOException
	{
		// Without append mode the writer truncates, so each call replaces the whole table; tests
		// compare read(TABLE) against exact text ending in a newline.
		FileWriter out = new FileWriter(TABLE);
		for(String line : lines) out.write(line + "\n");
		out.close();
	}
	
	private void settings(String key, Object value)
	{
		// Anything that is not a Boolean is cast to Integer, so another type throws
		// ClassCastException; commit writes synchronously, so the service sees the value when it
		// starts afterwards.
		if(value instanceof Boolean) app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(key, (Boolean) value).commit();
		else app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt(key, (Integer) value).commit();
	}
	
	private void file(String name, String text) throws IOException
	{
		// Writes into the app's private files directory, where the tests put trusted_addrs with
		// one MAC per line.
		FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE);
		out.write(text.getBytes());
		out.close();
	}
	
	/**
	 * The phone's Wi-Fi: connected to GATEWAY with MY_IP and BSSID, or not connected.
	 */
	static void wifi(Context app, boolean connected) throws IOException
	{
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		// ConnectivityManager is what reports whether Wi-Fi is connected; WifiManager below
		// supplies the addresses.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
		
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(MY_IP));
		shadowOf(info).setBSSID(BSSID);
		shadowOf(wifiManager).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;  // GATEWAY, in the byte order of Android's DhcpInfo
		shadowOf(wifiManager).setDhcpInfo(dhcp);
		// Wi-Fi is enabled even when reported disconnected, so a later isWifiEnabled() false can
		// only come from the service.
		wifiManager.setWifiEnabled(true);
	}
	
	/**
	 * Starts the guard as MainActivity starts it, on a connected Wi-Fi.
	 */
	private LockerService start() throws IOException
	{
		wifi(app, true);
		// Flags 0 and start id 1 are passed to onStartCommand.
		controller = Robolectric.buildService(LockerService.class, new Intent(app, LockerService.class)).create().startCommand(0, 1);
		return controller.get();
	}
	
	private void stop()
	{
		controller.destroy();
		controller = null;
		// Waiting for the guard to clear its flag and notification lets the same test start a
		// second service from a clean state.
		await(() -> !app.get_enable() && notification(1) == null);
	}
	
	/**
	 * Runs the main looper, where the service posts its alerts, until the condition holds.
	 */
	static void await(BooleanSupplier condition)
	{
		// Fails the test with "timed out" after 15 seconds; each pass first runs every task
		// already posted to the main looper, then checks, then sleeps 100 ms.
		long end = System.currentTimeMillis() + 15000;
		
		while(true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(100); } catch(InterruptedException e) {}
		}
	}
	
	private void sleep(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		// Unlike Thread.sleep, keeps the main looper running, so any alert posted during the wait
		// still shows up for the assertions that follow.
		await(() -> System.currentTimeMillis() >= end);
	}
	
	static Notification notification(int id)
	{
		// Returns null when no notification with that id is showing, which the awaits use to
		// detect a stopped guard.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}
	
	/**
	 * title throws if the title is missing, while text turns a missing text into "null".
	 */
	static String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }
	static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }
	
	private static void assertOpensMain(Notification n)
	{
		// The content intent must target MainActivity, so tapping the notification opens the app.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
	
	static String read(File file)
	{
		try
		{
			return new String(Files.readAllBytes(file.toPath()));
		}
		catch(IOException e)
		{
			// A missing file reads as empty, so awaits on the file keep polling and an absent log
			// compares equal to "".
			return "";
		}
	}
	
	/**
	 * Lets the guard learn GATEWAY_MAC, then shows the given table.
	 */
	private void spoof(String... lines) throws IOException
	{
		// Replacing the table only after the guard holds GATEWAY_MAC makes the new lines a change
		// from the learnt MAC rather than the first value seen.
		await(() -> app.get_gateway_mac().equals(GATEWAY_MAC));
		table(lines);
	}
	
	
	@Test
	public void launching_the_app_starts_a_sticky_guard_whose_notification_opens_the_app() throws IOException
	{
		// Set before MainActivity launches, which is expected to start the service.
		settings("alwayswork", true);
		wifi(app, true);
		
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LockerService.class.getName(), started.getComponent().getClassName());
		
		controller = Robolectric.buildService(LockerService.class, started).create();
		assertEquals(Service.START_STICKY, controller.get().onStartCommand(started, 0, 1));
		assertOpensMain(notification(1));
	}
	
	@Test
	public void start_notification_names_the_app_and_noicon_gives_it_minimum_priority() throws IOException
	{
		start();
		Notification n = notification(1);
		assertEquals("Security", title(n));
		assertEquals(app.getString(R.string.service_started), text(n));
		assertEquals(Notification.PRIORITY_DEFAULT, n.priority);
		stop();
		
		// Written between stop() and start(), so the second service reads it at creation.
		settings("noicon", true);
		start();
		assertEquals(Notification.PRIORITY_MIN, notification(1).priority);
	}
	
	@Test
	public void changed_gateway_mac_raises_the_alert_and_stops_the_guard() throws IOException
	{
		LockerService service = start();
		// GATEWAY now maps to ATTACKER_MAC and ATTACKER_IP to the same MAC; the alert text pairs
		// the MAC with that other IP.
		spoof(entry(GATEWAY, ATTACKER_MAC, "REACHABLE"), entry(ATTACKER_IP, ATTACKER_MAC, "REACHABLE"));
		await(() -> notification(0) != null);
		
		Notification alert = notification(0);
		assertEquals("ARP Spoofing detected", title(alert));
		assertEquals(ATTACKER_MAC + " (" + ATTACKER_IP + ")", text(alert));
		assertNotNull(alert.sound);
		assertOpensMain(alert);
		assertEquals(1000L, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		// Each log line holds the MAC, the IP and a vendor name.
		assertEquals(ATTACKER_MAC + " " + ATTACKER_IP + " REALTEK SEMICONDUCTOR CORP.\n", read(new File(app.getFilesDir(), "logs")));
		assertTrue(shadowOf(service).isStoppedBySelf());
		
		await(() -> notification(1) == null);
		assertFalse(app.get_enable());
		// The concatenation is empty only if all four getters return empty strings.
		assertEquals("", app.get_gateway_ip() + app.get_my_ip() + app.get_gateway_mac() + app.get_bssid());
	}
	
	@Test
	public void alert_gives_the_mac_alone_when_it_has_no_other_ip() throws IOException
	{
		start();
		// No other line has this MAC, so the alert gives it alone and the log records unknown with
		// a trailing space.
		spoof(entry(GATEWAY, "02:00:00:44:55:66", "REACHABLE"));
		await(() -> notification(0) != null);
		
		assertEquals("02:00:00:44:55:66", text(notification(0)));
		assertEquals("02:00:00:44:55:66 unknown \n", read(new File(app.getFilesDir(), "logs")));
	}
	
	@Test
	public void trusted_mac_raises_no_alert() throws IOException
	{
		// ATTACKER_MAC sits on the second line, so matching must check every line, not only the
		// first.
		file("trusted_addrs", "02:00:00:00:00:01\n" + ATTACKER_MAC + "\n");
		start();
		spoof(entry(GATEWAY, ATTACKER_MAC, "REACHABLE"));
		// Seven seconds with the looper running must pass without an alert or any change of state.
		sleep(7000);
		
		assertNull(notification(0));
		assertTrue(app.get_enable());
		assertEquals(GATEWAY_MAC, app.get_gateway_mac());
	}
	
	@Test
	public void regim_1_pins_the_gateway_and_autodisable_stops_after_the_pin() throws IOException
	{
		settings("regim", 1);
		settings("autodisable", true);
		start();
		
		// With autodisable the guard ends by itself, then the gateway line must be rewritten to
		// PERMANENT with its learnt MAC.
		await(() -> notification(1) == null);
		await(() -> read(TABLE).equals(entry(GATEWAY, GATEWAY_MAC, "PERMANENT") + "\n"));
		assertFalse(app.get_enable());
	}
	
	@Test
	public void regim_1_pins_no_trusted_gateway() throws IOException
	{
		file("trusted_addrs", GATEWAY_MAC + "\n");
		settings("regim", 1);
		settings("autodisable", true);
		start();
		
		await(() -> notification(1) == null);
		// A second's wait after the guard ends shows the table stays untouched rather than being
		// rewritten late.
		sleep(1000);
		assertEquals(entry(GATEWAY, GATEWAY_MAC, "REACHABLE") + "\n", read(TABLE));
	}
	
	@Test
	public void regim_2_alerts_then_pins_the_learnt_mac_again() throws IOException
	{
		settings("regim", 2);
		start();
		spoof(entry(GATEWAY, ATTACKER_MAC, "REACHABLE"));
		
		// In regim 2 the learnt GATEWAY_MAC is pinned again while Wi-Fi, the enable flag and
		// notification 1 all remain.
		await(() -> read(TABLE).equals(entry(GATEWAY, GATEWAY_MAC, "PERMANENT") + "\n"));
		assertEquals("ARP Spoofing detected", title(notification(0)));
		assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		assertTrue(app.get_enable());
		assertNotNull(notification(1));
	}
	
	@Test
	public void regim_2_failed_shell_command_ends_the_guard() throws IOException
	{
		settings("regim", 2);
		start();
		// Closing the shell before the change makes the regim 2 pin fail, which must end the guard
		// with an error alert.
		Shell.closeShell();
		spoof(entry(GATEWAY, ATTACKER_MAC, "REACHABLE"));
		
		await(() -> notification(0) != null && text(notification(0)).equals("Error: can not get shell"));
		await(() -> notification(1) == null);
		assertFalse(app.get_enable());
	}
	
	@Test
	public void monitor_shows_the_gateway_and_whether_it_is_static() throws IOException
	{
		settings("alwaysshow", true);
		start();
		
		// With alwaysshow the title reports whether the gateway line is PERMANENT and the text
		// joins IP and MAC with four spaces.
		await(() -> title(notification(1)).equals("Gateway is non static"));
		assertEquals(GATEWAY + "    " + GATEWAY_MAC, text(notification(1)));
		assertOpensMain(notification(1));
		
		table(entry(GATEWAY, GATEWAY_MAC, "PERMANENT"));
		await(() -> title(notification(1)).equals("Gateway is static"));
		
		wifi(app, false);
		await(() -> text(notification(1)).equals("Wi-Fi: not connected"));
		stop();
		
		// Mode 0 lists IP and MAC as separate text lines instead of one text.
		settings("notif_view_mode", 0);
		start();
		await(() -> title(notification(1)).equals("Gateway is static"));
		assertEquals(Arrays.asList(GATEWAY, GATEWAY_MAC), Arrays.asList(notification(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).stream().map(CharSequence::toString).toList());
	}
	
	@Test
	public void bssid_analysis_takes_the_bssid_as_the_gateway_mac() throws IOException
	{
		settings("bssidanalis", true);
		start();
		
		// With bssidanalis the BSSID becomes the gateway MAC, so the table's GATEWAY_MAC differs
		// and is reported.
		await(() -> app.get_gateway_mac().equals(BSSID));
		await(() -> notification(0) != null);
		assertEquals("ARP Spoofing detected (BSSID analysis is active)", title(notification(0)));
		assertEquals(GATEWAY_MAC, text(notification(0)));
	}
	
	@Test
	public void destroying_the_service_ends_the_guard_and_clears_its_data() throws IOException
	{
		start();
		await(() -> app.get_gateway_mac().equals(GATEWAY_MAC));
		
		stop();
		await(() -> (app.get_gateway_ip() + app.get_my_ip() + app.get_gateway_mac() + app.get_bssid()).isEmpty());
	}
	
	@Test
	public void destroying_the_service_closes_the_root_shell() throws IOException
	{
		settings("regim", 1);
		start();
		// Waiting for a pin proves the service opened the shell before it is destroyed.
		await(() -> read(TABLE).contains("PERMANENT"));
		
		stop();
		// A command run after destruction must fail, showing the shell was closed.
		assertFalse(Shell.cmd("true"));
	}
}
