/*
 * Drives the plugin's view layer under Robolectric: message dialogs, the OpenGL surface view
 * inside the holder, and the HTML view with its client, checking through NativeCoreLog each call
 * that reaches the core. Views are created and destroyed only on the main thread. The same calls
 * from other threads return false or are posted, and offMainThread is used to test that. The
 * WebView shadow registered through Config can answer a script before evaluateJavaScript starts
 * waiting, so the test can tell an early answer from a lost one.
 */
package com.rentarex.idrecoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rentarex.idrecoplugin.example.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewsTest.ShadowAnsweringWebView.class)
public class ViewsTest
{
    /** Robolectric's WebView, with a page that answers a script at once, before the caller waits. */
    @Implements(WebView.class)
    public static class ShadowAnsweringWebView extends ShadowWebView
    {
        /**
         * Static, so it stays set across tests until reset to null; null means scripts get no
         * immediate answer.
         */
        static String s_answer;

        @Implementation
        @Override
        protected void loadUrl(String url)
        {
            // The plain shadow's load still runs, so getLastLoadedUrl records the script as usual.
            super.loadUrl(url);
            if (s_answer != null && url.startsWith("javascript:"))
            {
                // Calls the bridge's answer method by reflection inside the loadUrl that sends the
                // script, so the result is ready before the caller starts waiting.
                ReflectionHelpers.callInstanceMethod(getJavascriptInterface("SynchJS"), "setResultReady", ClassParameter.from(String.class, s_answer));
            }
        }
    }

    private static <T> T offMainThread(Callable<T> call) throws Exception
    {
        // Runs the call on a fresh worker thread and waits at most 5 s; an exception from the call
        // or a timeout fails the test.
        return Executors.newSingleThreadExecutor().submit(call).get(5, TimeUnit.SECONDS);
    }

    private static MotionEvent touch(int action, float x, float y)
    {
        // Down time, event time and meta state are 0; only the action and the position matter
        // here.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private static void assertDialog(String title, String message)
    {
        // Looks at the most recent dialog, so an older one that is still showing does not count.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void messageIsShownOnTheMainThread() throws Exception
    {
        Host.start();
        IDPluginViewHelper views = RecoPluginHelper.getRecoPluginHelper().getViewHelper();

        views.showMessage("Scan", "Hold the card still");
        assertDialog("Scan", "Hold the card still");

        // From a worker thread the dialog is posted to the main looper, so it appears only after
        // the looper is idled.
        offMainThread(() -> { views.showMessage("Done", "Card read"); return null; });
        assertDialog("Scan", "Hold the card still");
        ShadowLooper.idleMainLooper();
        assertDialog("Done", "Card read");
    }

    @Test
    public void openGLViewFillsTheHolderAndReachesTheCore() throws Exception
    {
        HostActivity activity = Host.start();
        IDPluginViewHelper views = RecoPluginHelper.getRecoPluginHelper().getViewHelper();
        IDPluginViewHolder holder = (IDPluginViewHolder) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // Off the main thread the view is refused; on it, the first call adds the view and the
        // second finds one already there.
        assertFalse(offMainThread(views::createOpenGLView));
        assertTrue(views.createOpenGLView());
        assertFalse(views.createOpenGLView());
        OpenGLView view = (OpenGLView) holder.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);

        ShadowSurfaceView.FakeSurfaceHolder surface = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        NativeCoreLog.clear();
        // Gives each registered surface callback a full lifecycle with size 320x240 and format 0;
        // the expected log shows one forwarder, which passes the format last.
        for (SurfaceHolder.Callback callback : surface.getCallbacks())
        {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, 0, 320, 240);
            callback.surfaceDestroyed(surface);
        }
        assertEquals(Arrays.asList("nativeOpenGLOnCreate(" + surface.getSurface() + ")",
                "nativeOpenGLOnChange(" + surface.getSurface() + ", 320, 240, 0)",
                "nativeOpenGLOnDestroy(" + surface.getSurface() + ")"), NativeCoreLog.calls());

        NativeCoreLog.clear();
        // Coordinates are cut to whole numbers (10.7 becomes 10); down, move and up keep their
        // codes 0, 2 and 1, and cancel is reported like up.
        assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10.7f, 20f)));
        assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11f, 21f)));
        assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12f, 22f)));
        assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 13f, 23f)));
        // A second pointer going down is not handled, and nothing reaches the core.
        assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 14f, 24f)));
        assertEquals(Arrays.asList("nativeOpenGLTouchEvent(10, 20, 0)", "nativeOpenGLTouchEvent(11, 21, 2)",
                "nativeOpenGLTouchEvent(12, 22, 1)", "nativeOpenGLTouchEvent(13, 23, 1)"), NativeCoreLog.calls());

        // Like creation, destruction works only on the main thread and only while a view exists.
        assertFalse(offMainThread(views::destroyOpenGLView));
        assertTrue(views.destroyOpenGLView());
        assertEquals(0, holder.getChildCount());
        assertFalse(views.destroyOpenGLView());

        // a new holder destroys the old view
        assertTrue(views.createOpenGLView());
        // Building a holder takes over from the old one and destroys the view inside it, so the
        // next create fills the new holder.
        IDPluginViewHolder newHolder = new IDPluginViewHolder(activity);
        assertEquals(0, holder.getChildCount());
        assertTrue(views.createOpenGLView());
        assertTrue(newHolder.getChildAt(0) instanceof OpenGLView);

        // no holder
        assertFalse(new IDPluginViewHelper(activity).createOpenGLView());
    }

    @Test
    public void htmlViewIsDrivenThroughItsClient() throws Exception
    {
        HostActivity activity = Host.start();
        IDPluginViewHolder holder = (IDPluginViewHolder) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // 77 is the handle carried by every core call from this client, and 200 by 100 becomes the
        // view's layout size.
        HtmlViewClient client = new HtmlViewClient(holder, 77, 200, 100);
        HtmlView view = (HtmlView) holder.getChildAt(0);
        ShadowWebView web = shadowOf(view);
        assertEquals(200, view.getLayoutParams().width);
        assertEquals(100, view.getLayoutParams().height);
        assertEquals(View.INVISIBLE, view.getVisibility());
        // The client is installed as the view's WebViewClient, so page events reach it.
        assertSame(client, web.getWebViewClient());

        assertTrue(client.showHtmlView());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(client.isHtmlViewVisible());
        assertTrue(client.hideHtmlView());
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertFalse(client.isHtmlViewVisible());

        NativeCoreLog.clear();
        // Makes the shadow report a start and a finish to the client for the next load; both are
        // expected in the log with the page URL.
        web.performSuccessfulPageLoadClientCallbacks();
        assertTrue(client.navigate("https://id.example/scan"));
        assertEquals("https://id.example/scan", web.getLastLoadedUrl());
        // Runs the work the load left on the main looper before the remaining callbacks are called
        // directly.
        ShadowLooper.idleMainLooper();
        client.onLoadResource(view, "https://id.example/logo.png");
        client.onReceivedError(view, -2, "host lookup", "https://id.example/x");
        // false leaves the WebView to load the page itself, after the core has been told.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://id.example/next"));
        assertEquals(Arrays.asList("nativeOnPageStarted(77, https://id.example/scan)",
                "nativeOnPageFinished(77, https://id.example/scan)",
                "nativeOnLoadResource(77, https://id.example/logo.png)",
                "nativeOnReceivedError(77, -2, host lookup, https://id.example/x)",
                "nativeShouldOverrideUrlLoading(77, https://id.example/next)"), NativeCoreLog.calls());

        // touches: codes 0/1/2 are down/move/up; other codes and other threads are dropped
        List<Integer> actions = new ArrayList<>();
        // The listener records each action and returns false, so it does not consume the event.
        view.setOnTouchListener((v, event) -> actions.add(event.getAction()) && false);
        assertFalse(client.wasTouched());
        client.simulateTouch(5, 5, 0);
        // Lets 20 ms of main-thread time pass, so the move comes at a later time than the down.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        client.simulateTouch(6, 6, 1);
        client.simulateTouch(6, 6, 2);
        // Code 3 maps to no touch action and is dropped, and so is the call from a worker thread.
        client.simulateTouch(6, 6, 3);
        offMainThread(() -> { client.simulateTouch(7, 7, 0); return null; });
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), actions);
        // wasTouched is true once after a touch and then reads false, so it clears when read.
        assertTrue(client.wasTouched());
        assertFalse(client.wasTouched());

        // drawing hands the core a bitmap of the layout's size
        NativeCoreLog.clear();
        // The size of the 10x10 canvas plays no part: the bitmap sent to the core has the layout
        // size, 200x100.
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(Arrays.asList("nativeOnFrameLoaded(77, Bitmap[200x100])"), NativeCoreLog.calls());

        // the page answers through the bridge that the view registered
        Object bridge = web.getJavascriptInterface("SynchJS");
        Method setResultReady = bridge.getClass().getMethod("setResultReady", String.class);
        // setAccessible lets the reflective call go through even if the bridge class is not
        // public.
        setResultReady.setAccessible(true);
        long deadline = System.currentTimeMillis() + 5000;
        // Acts as the page: it waits until the script for 1+2 has been loaded, or 5 s pass, then
        // answers "3" through the bridge while evaluateJavaScript blocks the test thread.
        Thread page = new Thread(() -> {
            // String.valueOf turns a missing last URL into "null" instead of failing.
            while (!String.valueOf(web.getLastLoadedUrl()).contains("1+2") && System.currentTimeMillis() < deadline)
            {
                Thread.yield();
            }
            try
            {
                setResultReady.invoke(bridge, "3");
            }
            catch (ReflectiveOperationException ex)
            {
                throw new RuntimeException(ex);
            }
        });
        page.start();
        assertEquals("3", client.evaluateJavaScript("1+2"));
        page.join();
        // an answer before the wait is kept; no answer gives "", not the last result
        ShadowAnsweringWebView.s_answer = "7";
        long begin = System.currentTimeMillis();
        assertEquals("7", client.evaluateJavaScript("3+4"));
        // Returning in well under a second shows the early answer was taken without waiting for a
        // timeout.
        assertTrue(System.currentTimeMillis() - begin < 900);
        ShadowAnsweringWebView.s_answer = null;
        // With no answer the call gives an empty string, not the "7" left from before.
        assertEquals("", client.evaluateJavaScript("2+2"));

        client.detachFromNative();
        // Detaching removes the view from the holder, and a second detach does no harm.
        assertNull(view.getParent());
        client.detachFromNative();
        assertEquals("", client.evaluateJavaScript("1+2"));
        NativeCoreLog.clear();
        client.onPageFinished(view, "https://id.example/done");
        // After the detach, callbacks still reach the core, but with handle 0.
        assertEquals(Arrays.asList("nativeOnPageFinished(0, https://id.example/done)"), NativeCoreLog.calls());

        // a new holder took the view out of the old one before the detach
        HtmlViewClient replaced = new HtmlViewClient(holder, 78, 200, 100);
        new IDPluginViewHolder(activity);
        // Detaching a view that the new holder already removed still works, and scripts then give
        // "".
        replaced.detachFromNative();
        assertEquals("", replaced.evaluateJavaScript("1+2"));
    }
}
