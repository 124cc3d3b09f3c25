package com.zalneto.arpguard;

import android.app.Application;

/**
 * The app's Application: the guard's enable flag and the addresses it has learnt for the current
 * network, shared by the service's threads. Strings start as "" and are never null.
 */
public class AplicationData extends Application 
{
	private boolean enable = false;
	private String gateway_ip = "";
	private String my_ip = "";
	private String gateway_mac = "";
	private String bssid = "";
	
	
	public boolean get_enable() { return enable; }
	public void set_enable(boolean enable) { this.enable = enable; }
	
	public String get_gateway_ip() { return gateway_ip; }
	public void set_gateway_ip(String gateway_ip) { this.gateway_ip = gateway_ip; }
	
	public String get_my_ip() { return my_ip; }
	public void set_my_ip(String my_ip) { this.my_ip = my_ip; }
	
	public String get_gateway_mac() { return gateway_mac; }
	public void set_gateway_mac(String gateway_mac) { this.gateway_mac = gateway_mac; }
	
	public String get_bssid() { return bssid; }
	public void set_bssid(String bssid) { this.bssid = bssid; }
	
	/**
	 * Clears the flag and every learnt address.
	 */
	public void reset()
	{
		enable = false;
		gateway_ip = "";
		my_ip = "";
		gateway_mac = "";
		bssid = "";
	}
}
