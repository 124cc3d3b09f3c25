package com.zalneto.arpguard;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The MACs that may stand for the gateway without an alert: the app's private file
 * "trusted_addrs", one MAC a line.
 */
public class TrustedAddresses 
{
	private Context context;
	
	public TrustedAddresses(Context context)
	{
		this.context = context;
	}
	
	/**
	 * No file gives an empty list.
	 */
	public ArrayList<String> get_trusted_addrs()
	{
		ArrayList<String> addrs = new ArrayList<String>();
		
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput("trusted_addrs")));
			String line;
			
			while((line = in.readLine()) != null)
			{
				if(!line.trim().isEmpty()) addrs.add(line.trim());
			}
			
			in.close();
		}
		catch(IOException e){}
		
		return addrs;
	}
}
