package com.rentarex.idrecoplugin;

import com.rentarex.idrecoplugin.example.HostActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Test helper: starts the example host app as a new process would, on a fresh plug-in. */
final class Host
{
    static HostActivity start()
    {
        // The plug-in is a process-wide singleton; each test is a new process.
        ReflectionHelpers.setStaticField(RecoPluginHelper.class, "s_recoPluginHelper", new RecoPluginHelper());
        NativeCoreLog.clear();
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * Waits up to five seconds for a condition that other threads make true, running what they
     * post to the main thread meanwhile; returns whether it holds.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return condition.getAsBoolean();
    }

    /** Waits up to five seconds for a call that another thread makes to the core. */
    static void await(String call) throws InterruptedException
    {
        if (!waitFor(() -> NativeCoreLog.calls().contains(call)))
        {
            throw new AssertionError(call + " did not reach the core: " + NativeCoreLog.calls());
        }
    }

    /** The calls to one native method, in order. */
    static List<String> calls(String method)
    {
        return NativeCoreLog.calls().stream().filter(call -> call.startsWith(method + "(")).collect(Collectors.toList());
    }
}
