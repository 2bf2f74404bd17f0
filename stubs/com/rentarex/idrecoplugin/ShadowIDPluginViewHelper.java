/*
 * The native core's stand-in for the native methods of IDPluginViewHelper: each call is recorded in
 * NativeCoreLog.
 */
package com.rentarex.idrecoplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IDPluginViewHelper.class)
public class ShadowIDPluginViewHelper
{
    @Implementation
    protected void nativeViewHelperInitObj()
    {
        NativeCoreLog.record("nativeViewHelperInitObj");
    }
}
