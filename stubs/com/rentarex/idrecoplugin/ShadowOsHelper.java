/*
 * The native core's stand-in for the native methods of OsHelper: each call is recorded in
 * NativeCoreLog.
 */
package com.rentarex.idrecoplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OsHelper.class)
public class ShadowOsHelper
{
    @Implementation
    protected void nativeOSInitObj()
    {
        NativeCoreLog.record("nativeOSInitObj");
    }

    @Implementation
    protected void nativeOSSetTempPath(String path)
    {
        NativeCoreLog.record("nativeOSSetTempPath", path);
    }

    @Implementation
    protected void nativeOSSetResourcePath(String path)
    {
        NativeCoreLog.record("nativeOSSetResourcePath", path);
    }

    @Implementation
    protected void nativeSetAppBundleID(String bundleId)
    {
        NativeCoreLog.record("nativeSetAppBundleID", bundleId);
    }

    @Implementation
    protected void nativeOSSetDeviceData(String androidId, String deviceName)
    {
        NativeCoreLog.record("nativeOSSetDeviceData", androidId, deviceName);
    }

    @Implementation
    protected void nativeOnSwitchToMainThread()
    {
        NativeCoreLog.record("nativeOnSwitchToMainThread");
    }
}
