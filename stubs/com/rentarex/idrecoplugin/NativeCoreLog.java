/*
 * The native core's stand-in. The real recognition core is not in this repository; the shadows
 * beside this class take the place of every native method of the layer. Each call is recorded
 * here, in order, as one line "methodName(arg, arg, ...)".
 */
package com.rentarex.idrecoplugin;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class NativeCoreLog
{
    private static final List<String> s_calls = new ArrayList<>();
    private static long s_lastHandle = 0;

    /** Every call that reached the core since the last clear(), oldest first. */
    public static synchronized List<String> calls()
    {
        return new ArrayList<>(s_calls);
    }

    public static synchronized void clear()
    {
        s_calls.clear();
    }

    static synchronized void record(String method, Object... args)
    {
        StringBuilder line = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++)
        {
            line.append(i == 0 ? "" : ", ").append(describe(args[i]));
        }
        s_calls.add(line.append(')').toString());
    }

    /** A fresh, non-zero handle for each native object that the core creates. */
    static synchronized long newHandle()
    {
        return ++s_lastHandle;
    }

    private static String describe(Object arg)
    {
        if (arg instanceof byte[])
        {
            return "byte[" + ((byte[]) arg).length + "]";
        }
        if (arg instanceof Bitmap)
        {
            return "Bitmap[" + ((Bitmap) arg).getWidth() + "x" + ((Bitmap) arg).getHeight() + "]";
        }
        return String.valueOf(arg);
    }
}
