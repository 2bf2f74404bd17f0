/*
 * Keeps the app context, at most one view holder and at most one full-size OpenGL view inside it,
 * and shows simple alert dialogs on the main thread. The view methods only act on the main thread
 * and return false elsewhere. Replacing the holder first destroys the OpenGL view and empties the
 * old holder. The constructor registers the object with native code after the context is stored.
 */
package com.rentarex.idrecoplugin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.RelativeLayout;

@SuppressLint("UseSparseArrays")
final class IDPluginViewHelper {

    private IDPluginViewHolder m_viewHolder = null;
    private OpenGLView m_openGLView = null;
    private Context m_context = null;

    public IDPluginViewHelper(@NonNull Context context) {
        LogHelper.LOG_ENTRY_FUN_ARGS("context = " + context);

        setContext(context);
        nativeViewHelperInitObj();
    }

    public void setContext(@NonNull Context context) {
        LogHelper.LOG_ENTRY_FUN_ARGS("context = " + context);

        m_context = context;
    }

    public void showMessage(String titleString, String messageString) {
        LogHelper.LOG_ENTRY_FUN_ARGS("titleString = " + titleString + " messageString = " + messageString);

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // m_context is read when the task runs, so a later setContext before then wins.
                // AlertDialog needs a context that can show windows, such as an Activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                // A null listener on Ok just dismisses the dialog.
                builder.setMessage(messageString).setTitle(titleString).setCancelable(true)
                        .setPositiveButton("Ok", null).show();
            }
        };

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(task);
        }
    }

    public synchronized boolean setViewHolder(IDPluginViewHolder viewHolder) {

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            return false;
        }

        if (m_viewHolder != null) {
            // Destroying first also clears m_openGLView, so createOpenGLView works again for the
            // new holder. removeAllViews then drops every other child, HtmlViews included. A null
            // viewHolder simply leaves no holder set.
            destroyOpenGLView();
            m_viewHolder.removeAllViews();
            m_viewHolder = null;
        }
        m_viewHolder = viewHolder;

        return true;
    }

    public synchronized boolean createOpenGLView() {

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            return false;
        }
        // Refused while one already exists or before a holder is set.
        if ((m_openGLView != null) || (m_viewHolder == null)) {
            return false;
        }
        m_openGLView = new OpenGLView(m_context);

        // Add OpenGLView to View Holder
        m_viewHolder.addView(m_openGLView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        return true;
    }

    public synchronized boolean destroyOpenGLView() {

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            return false;
        }
        if ((m_openGLView == null) || (m_viewHolder == null)) {
            return false;
        }
        m_viewHolder.removeView(m_openGLView);
        m_openGLView = null;

        return true;
    }

    private native void nativeViewHelperInitObj();
}
