/*
 * Owns one HtmlView, creates it on the main thread inside a given view holder, and forwards the
 * page's load events, URL decisions and drawn frames to native code identified by a handle.
 * Requests from other threads to show, hide, navigate or remove the view are posted to the main
 * looper and run there in posting order. The visible flag, by contrast, is updated at once. After
 * detachFromNative the handle is 0, and it is still passed to every native callback. Touch
 * simulation only works on the main thread, and JavaScript evaluation blocks the calling thread.
 */
package com.rentarex.idrecoplugin;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

final class HtmlViewClient extends WebViewClient {

    /**
     * Passed as the first argument to every native callback; detachFromNative sets it to 0.
     */
    private long m_hNativeHtmlViewObject = 0;
    private HtmlView m_htmlView = null;
    /**
     * Action codes a caller passes to simulateTouch; -1 and any other unlisted value are ignored.
     */
    private final static int TOUCH_ActionUndefined = -1;
    private final static int TOUCH_ActionDown = 0;
    private final static int TOUCH_ActionMove = 1;
    private final static int TOUCH_ActionUp = 2;
    /**
     * Records the last show or hide request, set before the posted task has run.
     */
    private boolean m_visible = false;
    private String m_url = null;

    public HtmlViewClient(@NonNull IDPluginViewHolder viewHolder, long hNativeHtmlViewObject, final int width, final int height) {
        m_hNativeHtmlViewObject = hNativeHtmlViewObject;

        // From another thread, the view is created later by a posted task. Show, hide and navigate
        // posted after it will find the view, but direct calls such as evaluateJavaScript may
        // still see null until then.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                m_htmlView = new HtmlView(viewHolder.getContext(), HtmlViewClient.this);
                // Add HtmlView to view holder
                viewHolder.addView(m_htmlView, 0, new RelativeLayout.LayoutParams(width, height));
            }
        };
        runTaskInMainThread(task);
    }

    /**
     * The handle is cleared at once, but the view is removed later on the main thread. A view that
     * is already gone, or that a new holder took out of the old one, is left as it is.
     */
    public synchronized void detachFromNative() {
        LogHelper.LOG_ENTRY_FUN();

        m_hNativeHtmlViewObject = 0;
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (m_htmlView == null) {
                    return;
                }
                // Remove HtmlView from view holder
                IDPluginViewHolder viewHolder = (IDPluginViewHolder)m_htmlView.getParent();
                if (viewHolder != null) {
                    viewHolder.removeView(m_htmlView);
                }
                m_htmlView = null;
            }
        };
        runTaskInMainThread(task);
    }

    public synchronized boolean showHtmlView() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (m_htmlView != null) {
                    m_htmlView.show();
                }
            }
        };
        runTaskInMainThread(task);

        m_visible = true;
        return true;
    }

    public synchronized boolean hideHtmlView() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (m_htmlView != null) {
                    m_htmlView.hide();
                }
            }
        };
        runTaskInMainThread(task);

        m_visible = false;
        return true;
    }

    public synchronized boolean isHtmlViewVisible() {
        return m_visible;
    }

    public synchronized boolean navigate(String url) {
        m_url = url;

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (m_htmlView != null) {
                    m_htmlView.navigate(url);
                }
            }
        };
        runTaskInMainThread(task);

        return true;
    }

    /**
     * Runs inline on the main thread; otherwise it posts to the main looper and returns before the
     * task runs.
     */
    private static void runTaskInMainThread(@NonNull Runnable task) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(task);
        }
    }

    /**
     * Ignored off the main thread, while no view exists, or for an unknown code; code 1, for
     * example, becomes ACTION_MOVE.
     */
    public synchronized void simulateTouch(final float x, final float y, final int actionCode) {

        if (m_htmlView == null) {
            return;
        }
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            return;
        }
        int action;
        switch (actionCode) {
            case TOUCH_ActionDown:
                action = MotionEvent.ACTION_DOWN;
                break;
            case TOUCH_ActionMove:
                action = MotionEvent.ACTION_MOVE;
                break;
            case TOUCH_ActionUp:
                action = MotionEvent.ACTION_UP;
                break;
            default:
                return;
        }
        m_htmlView.simulateTouch(x, y, action);
    }

    /**
     * Evaluates js synchronously in the HtmlView; an empty string while there is no view.
     */
    public synchronized String evaluateJavaScript(@NonNull String js) {
        // The client's lock is held for the whole wait of up to 1000 ms, so other synchronized
        // calls such as show or navigate queue behind it.
        return (m_htmlView != null) ? m_htmlView.evaluateJavaScript(js) : "";
    }

    /**
     * Read-and-clear: true once after the page was touched; false while there is no view.
     */
    public synchronized boolean wasTouched() {
        return (m_htmlView != null) && m_htmlView.wasTouched();
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        if (m_htmlView != null) {
            // Keeps HtmlView's touch and drawing scale in step with the page zoom.
            m_htmlView.setContentScale(newScale);
        }
    }

    @Override
    public void onLoadResource (WebView view, String url) {
        super.onLoadResource(view, url);
        // These callbacks use the current handle, so after detachFromNative they pass 0.
        nativeOnLoadResource(m_hNativeHtmlViewObject, url);
    }

    @Override
    public void onPageStarted (WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        nativeOnPageStarted(m_hNativeHtmlViewObject, url);
    }

    @Override
    public void onPageFinished (WebView view, String url) {
        super.onPageFinished(view, url);
        nativeOnPageFinished(m_hNativeHtmlViewObject, url);
    }

    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        nativeOnReceivedError(m_hNativeHtmlViewObject, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The base result is discarded; native code decides, and true stops the WebView from
        // loading the URL itself.
        super.shouldOverrideUrlLoading(view, url);
        // If false is returned, no special action is performed
        // and the URL gets loaded normally.
        return nativeShouldOverrideUrlLoading(m_hNativeHtmlViewObject, url);
    }

    /**
     * Called by HtmlView after each draw with its reused off-screen bitmap.
     */
    public void onFrameLoaded(Bitmap bitmap) {
        nativeOnFrameLoaded(m_hNativeHtmlViewObject, bitmap);
    }

    private native void nativeOnLoadResource(long hNativeHtmlViewObject, String url);
    private native void nativeOnPageStarted(long hNativeHtmlViewObject, String url);
    private native void nativeOnPageFinished(long hNativeHtmlViewObject, String url);
    private native void nativeOnReceivedError(long hNativeHtmlViewObject, int errorCode, String description, String failingUrl);
    private native boolean nativeShouldOverrideUrlLoading(long hNativeHtmlViewObject, String url);
    private native void nativeOnFrameLoaded(long hNativeHtmlViewObject, Bitmap bitmap);
}
