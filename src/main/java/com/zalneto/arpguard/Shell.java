package com.zalneto.arpguard;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The phone's root shell: one `su` process, opened once and shared by the whole app.
 */
public class Shell 
{
	/**
	 * Printed after each command with its exit status, so that cmd knows where the command's own
	 * output ends.
	 */
	private static final String STATUS_MARK = "#arpguard-status:";
	
	private static Process su = null;
	private static DataOutputStream os = null;
	private static BufferedReader in = null;
	
	
	/**
	 * Opens the root shell unless it is open already; throws when `su` can not be started.
	 */
	public static synchronized void getShell(Context context) throws IOException
	{
		if(su != null) return;
		
		su = new ProcessBuilder("su").redirectErrorStream(true).start();
		os = new DataOutputStream(su.getOutputStream());
		in = new BufferedReader(new InputStreamReader(su.getInputStream()));
	}
	
	/**
	 * Runs the command in the root shell and answers whether it exited with status 0. False when
	 * no shell is open or the shell is gone.
	 */
	public static synchronized boolean cmd(String command)
	{
		if(su == null) return false;
		
		try
		{
			os.writeBytes(command + "\necho \"" + STATUS_MARK + "$?\"\n");
			os.flush();
			
			String line;
			
			while((line = in.readLine()) != null)
			{
				int i = line.indexOf(STATUS_MARK);
				
				if(i >= 0) return line.substring(i + STATUS_MARK.length()).equals("0");
			}
		}
		catch(IOException e){}
		
		return false;
	}
	
	public static synchronized void closeShell()
	{
		if(su == null) return;
		
		try
		{
			os.writeBytes("exit\n");
			os.flush();
		}
		catch(IOException e){}
		
		su.destroy();
		
		su = null;
		os = null;
		in = null;
	}
}
