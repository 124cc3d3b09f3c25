package com.zalneto.arpguard;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The attack log: the app's private file "logs", one line per alert.
 */
public class Logs 
{
	private Context context;
	
	public Logs(Context context)
	{
		this.context = context;
	}
	
	public void add_line(String line) throws IOException
	{
		FileOutputStream out = context.openFileOutput("logs", Context.MODE_APPEND);
		
		try
		{
			out.write((line + "\n").getBytes());
		}
		finally
		{
			out.close();
		}
	}
}
