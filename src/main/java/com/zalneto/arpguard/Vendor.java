package com.zalneto.arpguard;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Makers of network hardware by the first three bytes of a MAC, from the asset vendors.txt: lines
 * of "XX:XX:XX maker", taken from the IEEE OUI list.
 */
public class Vendor 
{
	private Context context;
	
	public Vendor(Context context)
	{
		this.context = context;
	}
	
	/**
	 * An unlisted prefix gives "".
	 */
	public String get_vendor_by_mac(String mac) throws IOException
	{
		String prefix = mac.substring(0, 8).toUpperCase() + " ";
		
		BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("vendors.txt")));
		
		try
		{
			String line;
			
			while((line = in.readLine()) != null)
			{
				if(line.startsWith(prefix)) return line.substring(prefix.length());
			}
		}
		finally
		{
			in.close();
		}
		
		return "";
	}
}
