/*
 * The native core's stand-in for the native methods of MotionManager: each call is recorded in
 * NativeCoreLog.
 */
package com.rentarex.idrecoplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MotionManager.class)
public class ShadowMotionManager
{
    @Implementation
    protected void nativeMotionInitObj()
    {
        NativeCoreLog.record("nativeMotionInitObj");
    }

    @Implementation
    protected void nativeMotionUpdateState(int event, float x, float y, float z)
    {
        NativeCoreLog.record("nativeMotionUpdateState", event, x, y, z);
    }
}
