/*
 * The native core's stand-in for the native methods of OpenGLView: each call is recorded in
 * NativeCoreLog.
 */
package com.rentarex.idrecoplugin;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(OpenGLView.class)
public class ShadowOpenGLView extends ShadowSurfaceView
{
    @Implementation
    protected void nativeOpenGLinitObj()
    {
        NativeCoreLog.record("nativeOpenGLinitObj");
    }

    @Implementation
    protected void nativeOpenGLOnCreate(Surface surface)
    {
        NativeCoreLog.record("nativeOpenGLOnCreate", surface);
    }

    @Implementation
    protected void nativeOpenGLOnDestroy(Surface surface)
    {
        NativeCoreLog.record("nativeOpenGLOnDestroy", surface);
    }

    @Implementation
    protected void nativeOpenGLOnChange(Surface surface, int width, int height, int orientation)
    {
        NativeCoreLog.record("nativeOpenGLOnChange", surface, width, height, orientation);
    }

    @Implementation
    protected void nativeOpenGLTouchEvent(int x, int y, int type)
    {
        NativeCoreLog.record("nativeOpenGLTouchEvent", x, y, type);
    }
}
