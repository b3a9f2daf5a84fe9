/*
 * Static logging helpers that send each message to android.util.Log at a fixed level per method.
 * The tag names the calling class's simple name, method and line.
 */
package com.fenvator.cardnfc;

import android.text.TextUtils;
import android.util.Log;

public class TsmLog
{
	private static final String TAG_PREFIX="fenvator.tsm"+" : ";
	public static final int LEVEL_INFO=0;
	public static final int LEVEL_DEBUG=1;
	public static final int LEVEL_WARN=2;
	public static final int LEVEL_ERROR=3;
	public static final int LEVEL_NONE=4;
	private static final int DEFAULT_LEVEL=LEVEL_DEBUG;

	// Builds the log tag from the calling class, method and line number
	private static String callerTag()
	{
		StackTraceElement[]	sts=Thread.currentThread().getStackTrace();
		// Index 4 skips the stack-walk frames, callerTag and the TsmLog method, so the tag names
		// the code that called TsmLog; it needs exactly one TsmLog frame in between.
		StackTraceElement s=sts[4];
        String format="%s.%s(L:%d)";
        String classname = s.getClassName();
        classname = classname.substring(classname.lastIndexOf(".")+1);
        String temp = String.format(format, classname, s.getMethodName(), s.getLineNumber());
        // TAG_PREFIX is a non-null constant, so the tag is the frame text with one leading space,
        // for example " Foo.bar(L:12)".
        temp = TAG_PREFIX == null ? temp : " " + temp;
        return temp;
	}

    public static void logMessage(String str, String logMsg){
        // A null or empty logMsg is logged at error level, so ("open", "") logs "open:" as an
        // error.
        str=str+":"+logMsg;
        if(TextUtils.isEmpty(logMsg))
            Log.e(callerTag(),str);
        else Log.i(callerTag(),str);

    }

	public static void logInfo(String str)
	{
	    Log.i(callerTag(),str);

	}

	public static void logDebug(String str)
	{

        Log.d(callerTag(),str);
	}

	public static void logWarn(String str)
	{

        Log.w(callerTag(),str);
	}

	public static void logError(String str)
	{

        Log.e(callerTag(),str);
	}

	public static void logNoop(String str){
	}
}
