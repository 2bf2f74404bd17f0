/*
 * A WebView that draws each page frame into an off-screen bitmap instead of the screen and hands
 * that bitmap to its HtmlViewClient. It takes synthetic touches whose coordinates are scaled by
 * the current content scale, and it runs JavaScript synchronously. For the synchronous call, the
 * page evaluates an expression and passes it back through a registered JavaScript bridge. The
 * bridge callback stores the text and releases a small wait/notify gate that the caller blocks on
 * for at most one second. The content scale, set by the client when the page zoom changes, is
 * shared by touch mapping and drawing.
 */
package com.rentarex.idrecoplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressLint("Recycle")
final class HtmlView extends WebView {

    Context m_context = null;
    private Bitmap m_bitmap = null;
    private boolean m_wasTouched = false;
    /**
     * Multiplies incoming touch coordinates and divides the drawing scale, so both follow the same
     * page zoom.
     */
    private float m_contentScale = 1.0f;
    /**
     * Time and position of the last dispatched synthetic event; moves are filtered against them,
     * and every event of a gesture reuses m_downTime.
     */
    private long m_downTime = 0;
    private long m_eventTime = 0;
    private float m_x = 0;
    private float m_y = 0;
    /**
     * Written by the bridge callback before it unlocks the gate, then read by the waiting caller.
     */
    private String m_result = new String();
    private Mutex m_responseWaitingMutex = new Mutex();
    /**
     * The same name registers the bridge and is called in the generated script, so the two must
     * match.
     */
    private final String c_interfaceName = "SynchJS";

    /**
     * lock waits up to timeoutMS for an unlock and returns whether one came. An unlock that comes
     * before the wait starts is kept, so the waiter returns at once; reset drops one left over.
     */
    private final class Mutex {
        private boolean m_unlocked = false;
        public final synchronized void reset() {
            m_unlocked = false;
        }
        public final synchronized boolean lock(long timeoutMS) throws InterruptedException {
            if (!m_unlocked) {
                wait(timeoutMS);
            }
            return m_unlocked;
        }
        public final synchronized void unlock() {
            m_unlocked = true;
            // notify wakes a single waiter; the flag stays set for a caller that has not started
            // waiting yet.
            notify();
        }
    }

    HtmlViewClient m_listener = null;

    public HtmlView(@NonNull Context context, @NonNull HtmlViewClient listener) {
        super(context);

        m_listener = listener;

        setWebViewClient(listener);

        // Software rendering keeps the canvas passed to onDraw a software one, which redirecting
        // it with setBitmap needs.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        super.addJavascriptInterface(new JSInterface(), c_interfaceName);
        setBackgroundColor(Color.TRANSPARENT);
        // Add different settings
        final WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Zoom support.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        // Set HtmlView scaled to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        // Ignore the "viewport" meta tag.
        webSettings.setUseWideViewPort(false);
        // Disable file access.
        webSettings.setAllowFileAccess(false);
        // Hide scroll bars.
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // The HtmlView is hidden by default.
        hide();
    }

    public int getLayoutWidth() {
        return getLayoutParams().width;
    }

    public int getLayoutHeight() {
        return getLayoutParams().height;
    }

    public void navigate(@NonNull String url) {
        invalidate();
        // 100 means the page starts at 100 percent scale.
        setInitialScale(100);
        loadUrl(url);
    }

    public void setContentScale(float newScale) {
        m_contentScale = newScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_wasTouched = true;
        return super.onTouchEvent(event);
    }

    public boolean wasTouched() {
        boolean ret = m_wasTouched;
        m_wasTouched = false;
        return ret;
    }

    public void show() {
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    /**
     * Returns an empty string if interrupted or when no result comes within the timeout.
     */
    public String evaluateJavaScript(@NonNull String js) {
        String result = new String();
        try {
            result = evaluateJSWithResult(js, "");
        } catch (InterruptedException e) {
        }
        return result;
    }

    /**
     * A down event starts the gesture time. A move is dropped when its scaled position equals the
     * last one, or when less than 10 ms passed since the last dispatched event. For example, a
     * move at 1005 ms after one at 1000 ms is skipped, while one at 1010 ms goes through. Down and
     * up events are always dispatched.
     */
    public synchronized void simulateTouch(float x, float y, int action) {

        final long eventTime = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            m_downTime = eventTime;
        }
        final float x_new = x * m_contentScale;
        final float y_new = y * m_contentScale;
        MotionEvent event;
        if (action == MotionEvent.ACTION_MOVE) {
            if (x_new == m_x && y_new == m_y)
                return;
            if (eventTime - m_eventTime < 10)
                return;
        }
        // Only dispatched events update the reference time and position, so skipped moves do not
        // push the 10 ms window forward.
        m_eventTime = eventTime;
        m_x = x_new;
        m_y = y_new;

        final int metaState = 0;
        event = MotionEvent.obtain(m_downTime, m_eventTime, action, m_x, m_y, metaState);
        dispatchTouchEvent(event);
    }

    private class JSInterface {
        @JavascriptInterface
        public final void setResultReady(@NonNull String result) {
            m_result = result;
            m_responseWaitingMutex.unlock();
        }
    }

    private final String evaluateJSWithResult(@NonNull String expression, @NonNull String defaultResult) throws InterruptedException {
        // The expression is spliced in as is, so it must be valid right after "var result =".
        final String code = "javascript: var result = " + expression + "; " + c_interfaceName + ".setResultReady(result);";
        // Clearing first drops an unlock left by an earlier reply that came after its caller gave
        // up; otherwise that reply would be taken as this call's result.
        m_responseWaitingMutex.reset();
        super.loadUrl(code);
        // Blocks the caller for at most 1000 ms; without a result by then, defaultResult is returned.
        return m_responseWaitingMutex.lock(1000) ? m_result : defaultResult;
    }

    @Override
    protected synchronized void onDraw (Canvas canvas) {

        // The bitmap is rebuilt whenever the layout size changes. The layout params must hold
        // positive pixel sizes, since createBitmap rejects zero or negative ones such as
        // MATCH_PARENT.
        if (m_bitmap == null
                || (m_bitmap.getWidth() != getLayoutWidth())
                || (m_bitmap.getHeight() != getLayoutHeight())) {
            m_bitmap = Bitmap.createBitmap(getLayoutWidth(), getLayoutHeight(), Bitmap.Config.ARGB_8888);
        }
        // Drawing goes into m_bitmap, scaled back by the content scale. The bitmap is first
        // cleared to fully transparent, so no pixels of the last frame remain.
        canvas.setBitmap(m_bitmap);
        canvas.scale(1.0f / m_contentScale, 1.0f / m_contentScale);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        super.onDraw(canvas);

        if (m_listener != null) {
            // The same bitmap instance is passed on every frame and overwritten by the next draw.
            m_listener.onFrameLoaded(m_bitmap);
        }
    }
}
