/*
 * Catches any uncaught exception in the process, builds a text report and both saves it and hands
 * it to a mail app. Callers get the single instance from getInstance and must call init before a
 * crash, because uncaughtException reads the stored context. On a crash, getVersionInfo,
 * getMobileInfo and getErrorInfo fill in the report sections. The report is written to a log file,
 * passed to SendLogBack and then the process is killed.
 */
package com.lanvezo.Utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppCrashHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static AppCrashHandler myCrashHandler = null;
	private Context context;
	/**
	 * Only used to stamp the report with the crash time.
	 */
	private SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private AppCrashHandler()
	{
	}
	/**
	 * Synchronized so that two threads calling at the same time cannot create two instances.
	 */
	public synchronized static AppCrashHandler getInstance()
	{
		if(myCrashHandler != null)
		{
			return myCrashHandler;
		}
		else
		{
			myCrashHandler = new AppCrashHandler();
			return myCrashHandler;
		}
	}
	/**
	 * Installs this handler as the default for uncaught exceptions. The stored context is used for
	 * the package lookup and for starting the mail activity.
	 */
	public void init(Context context)
	{
		this.context = context;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	/**
	 * Builds a mailto URI from the configured address. NEW_TASK is needed because the context may
	 * not be an Activity.
	 */
	public void SendLogBack(Context context, String content)
	{
		String mail = "mailto:";
		mail = mail + GlobalVar.GetConfig("bug_report_email");
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mail));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		intent.putExtra(Intent.EXTRA_SUBJECT, "BesTV Android Client Error Report");
		intent.putExtra(Intent.EXTRA_TEXT, "BesTV Android Client Error Report:\n\n" + content);		
		context.startActivity(intent);
	}
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// format log info
	    String versioninfo = getVersionInfo();
	    String mobileInfo = getMobileInfo();
	    String errorinfo = getErrorInfo(ex);

	    // Report layout is timestamp, version, one Build field per line, then the full stack trace
	    // and an end marker.
	    String content = String.format("%s\n\nVersionInfo: %s\n\nMobileInfo:\n %s \n\nErrorInfo:\n %s\n\n===End===", 
	    						dataFormat.format(new Date()), 
	    						versioninfo,
	    						mobileInfo,
	    						errorinfo);
	    
		try
		{
			// write log to the file
			BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(content.getBytes()));
			// FileOutputStream is opened without append, so each crash overwrites the previous
			// log.
			File file = new File(GlobalVar.GetLogCacheDir(), "bestv_log.txt");		
			BufferedOutputStream outputfile = new BufferedOutputStream(new FileOutputStream(file));

			int len;
			byte[] buff = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 at the end of the report bytes.
			while((len = in.read(buff)) != -1)
			{
				outputfile.write(buff, 0, len);
			}
			outputfile.close();
		}
		catch (IOException e)
		{
			// A write failure is only printed, so the mail step still runs.
			e.printStackTrace();
		}

		// send error report back to developer
		SendLogBack(this.context, content);
		
		// Ends the process after the mail activity is requested; the previous default handler is
		// not called.
		android.os.Process.killProcess(android.os.Process.myPid());		 
	}
	
	private String getErrorInfo(Throwable ex) {
	    // Renders the full stack trace, including causes, into a string.
	    Writer writer = new StringWriter();
	    PrintWriter pw = new PrintWriter(writer);
	    ex.printStackTrace(pw);
	    pw.close();
	    return writer.toString();
	}
	private String getMobileInfo()
	{
	    StringBuffer sb = new StringBuffer();
	    try
	    {
	        // Walks the static fields of Build by reflection; get(null) works because they are
	        // static. Any exception stops the loop, and the fields read so far are returned.
	        Field[] fields = Build.class.getDeclaredFields();
	        for (Field field : fields)
	        {
	            field.setAccessible(true);
	            String name = field.getName();
	            String value = field.get(null).toString();
	            sb.append(name + "=" + value);
	            sb.append("\n");
	        }
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    
	    return sb.toString();
	}

	private String getVersionInfo() 
	{
	    String s = null;
        try 
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // Produces text such as "1.2 - v12" from versionName and versionCode.
            s = info.versionName + " - v" + info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // On any lookup failure a fixed fallback text is reported instead.
            s = "版本号未知";
        } 
        return s;
	}
}
