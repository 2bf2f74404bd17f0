package com.rentarex.idrecoplugin;

import android.util.Log;

/**
 * Logging used by the whole layer. The entry calls log the name of the method that called them;
 * priorities are android.util.Log levels.
 */
final class LogHelper
{
    private static final String TAG = "IDRecoPlugin";

    public static void LOG_ENTRY_FUN()
    {
        log(Log.DEBUG, new Throwable().getStackTrace()[1].getMethodName());
    }

    public static void LOG_ENTRY_FUN_ARGS(String args)
    {
        log(Log.DEBUG, new Throwable().getStackTrace()[1].getMethodName() + ": " + args);
    }

    public static void log(int priority, String message)
    {
        Log.println(priority, TAG, String.valueOf(message));
    }
}
