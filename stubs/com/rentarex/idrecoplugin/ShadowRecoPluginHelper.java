/*
 * The native core's stand-in for the native methods of RecoPluginHelper: each call is recorded in
 * NativeCoreLog.
 */
package com.rentarex.idrecoplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RecoPluginHelper.class)
public class ShadowRecoPluginHelper
{
    @Implementation
    protected void nativeInitPluginHelper()
    {
        NativeCoreLog.record("nativeInitPluginHelper");
    }
}
