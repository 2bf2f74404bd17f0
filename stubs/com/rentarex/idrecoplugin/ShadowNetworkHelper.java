/*
 * The native core's stand-in for the native methods of NetworkHelper: each call is recorded in
 * NativeCoreLog.
 */
package com.rentarex.idrecoplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NetworkHelper.class)
public class ShadowNetworkHelper
{
    @Implementation
    protected void nativeInitObject()
    {
        NativeCoreLog.record("nativeInitObject");
    }
}
