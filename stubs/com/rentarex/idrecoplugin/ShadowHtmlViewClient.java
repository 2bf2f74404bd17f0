/*
 * The native core's stand-in for the native methods of HtmlViewClient: each call is recorded in
 * NativeCoreLog.
 */
package com.rentarex.idrecoplugin;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HtmlViewClient.class)
public class ShadowHtmlViewClient
{
    @Implementation
    protected void nativeOnLoadResource(long handle, String url)
    {
        NativeCoreLog.record("nativeOnLoadResource", handle, url);
    }

    @Implementation
    protected void nativeOnPageStarted(long handle, String url)
    {
        NativeCoreLog.record("nativeOnPageStarted", handle, url);
    }

    @Implementation
    protected void nativeOnPageFinished(long handle, String url)
    {
        NativeCoreLog.record("nativeOnPageFinished", handle, url);
    }

    @Implementation
    protected void nativeOnReceivedError(long handle, int errorCode, String description, String failingUrl)
    {
        NativeCoreLog.record("nativeOnReceivedError", handle, errorCode, description, failingUrl);
    }

    @Implementation
    protected boolean nativeShouldOverrideUrlLoading(long handle, String url)
    {
        NativeCoreLog.record("nativeShouldOverrideUrlLoading", handle, url);
        return false;
    }

    @Implementation
    protected void nativeOnFrameLoaded(long handle, Bitmap bitmap)
    {
        NativeCoreLog.record("nativeOnFrameLoaded", handle, bitmap);
    }
}
