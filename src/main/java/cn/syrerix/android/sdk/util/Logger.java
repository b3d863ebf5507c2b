/*
 * Thin wrapper over android.util.Log that logs everything under the single tag "sdk". Most
 * overloads put the caller's tag in brackets at the start of the text, as in
 * "[UploadTask]:message". Overloads taking a Throwable append its stack trace on a new line.
 */
package cn.syrerix.android.sdk.util;

import android.util.Log;

import java.util.Locale;
import java.util.MissingFormatArgumentException;

public class Logger {
	public static final boolean DEBUG = true;

	private static final String TAG = "sdk";
	public static void v(String logTag,String logText) {
		Log.v(TAG, "[" + logTag + "]:" + logText);
	}
	public static void d(String logTag,String logText) {
		Log.d(TAG,"[" + logTag + "]:" + logText);
	}
	/**
	 * The first argument is a format string here, but iJoined treats it as the tag. i("upload", 3,
	 * 4) logs "[upload]:3,4", and i("%s %s", "x") throws MissingFormatArgumentException and falls
	 * back to "[%s %s]:x".
	 */
	public static void i(String msg, Object... args){
		try{
			// with no placeholder the format would drop every value, so join them instead
			if(args.length > 0 && !msg.contains("%")){
				iJoined(msg, args);
				return;
			}
			Log.i(TAG, String.format(msg, args));
		}catch(MissingFormatArgumentException e){
			// too few arguments for the format, so join them instead
			iJoined(msg, args);
		}
	}
	private static final void iJoined(String logTag,Object... objs){
		StringBuilder sBuilder = new StringBuilder();
		for(Object obj : objs){
			sBuilder.append(obj+",");
		}
		// Drops the trailing comma. With no values the length is 0, and Math.max keeps the end
		// index at 0, which gives an empty text.
		Log.i(TAG, "[" + logTag + "]:" + sBuilder.toString().substring(0, Math.max(0, sBuilder.length()-1)));
	}
	
	public static void i(String logTag,String logText){
		Log.i(TAG, "[" + logTag + "]:" + logText);
	}
	public static void i(String logTag,String logText,Throwable tr){
		Log.i(TAG, "[" + logTag + "]:" + logText + "\n"+Log.getStackTraceString(tr));
	}
	public static void w(String logTag,String logText) {
		Log.w(TAG, "[" + logTag + "]:" + logText);
	}
	public static void w(String logTag,String logText,Throwable tr) {
		Log.w(TAG, "[" + logTag + "]:" + logText + "\n" + Log.getStackTraceString(tr));
	}
	public static void e(String logTag,String logText) {
		Log.e(TAG, "[" + logTag + "]:" + logText);
	}
	
	public static void e(String logTag,String logText,Throwable tr) {
		Log.e(TAG, "[" + logTag + "]:" + logText + "\n"+Log.getStackTraceString(tr));
	}
	
	/**
	 * Formats with Locale.US so that numbers look the same whatever the device locale; returns the
	 * result of Log.i.
	 */
	public static int dfmt(String logTag,String msg, Object... args) {
		return Log.i(TAG, "[" + logTag + "]:" + String.format(Locale.US, msg, args));
	}
}
