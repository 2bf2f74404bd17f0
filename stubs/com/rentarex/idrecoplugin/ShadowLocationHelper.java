/*
 * The native core's stand-in for the native methods of LocationHelper: each call is recorded in
 * NativeCoreLog.
 */
package com.rentarex.idrecoplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationHelper.class)
public class ShadowLocationHelper
{
    @Implementation
    protected void nativeLocationInitObj()
    {
        NativeCoreLog.record("nativeLocationInitObj");
    }

    @Implementation
    protected void nativeLocationUpdateData(float lat, float lon, float altitude, String addr, String countryCode)
    {
        NativeCoreLog.record("nativeLocationUpdateData", lat, lon, altitude, addr, countryCode);
    }
}
