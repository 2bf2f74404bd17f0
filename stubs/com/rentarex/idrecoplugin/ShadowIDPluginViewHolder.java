/*
 * The native core's stand-in for the native methods of IDPluginViewHolder: each call is recorded in
 * NativeCoreLog.
 */
package com.rentarex.idrecoplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(IDPluginViewHolder.class)
public class ShadowIDPluginViewHolder extends ShadowViewGroup
{
    @Implementation
    protected long nativeViewHolderInitObj()
    {
        NativeCoreLog.record("nativeViewHolderInitObj");
        return NativeCoreLog.newHandle();
    }
}
