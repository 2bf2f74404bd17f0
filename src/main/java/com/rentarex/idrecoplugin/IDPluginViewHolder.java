/*
 * A RelativeLayout that, on construction, passes its context to the helper from RecoPluginHelper,
 * gets a handle from native code, and registers itself as the view helper's holder. Registering
 * empties any holder registered before it.
 */
package com.rentarex.idrecoplugin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class IDPluginViewHolder extends RelativeLayout {

    private long m_viewHandle = 0;

    public IDPluginViewHolder(@NonNull Context context) {
        this(context, null);
    }

    public IDPluginViewHolder(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public long getNativeViewHandle() {
        return  m_viewHandle;
    }

    private void initView(@NonNull Context context) {

        RecoPluginHelper recoPluginHelper = RecoPluginHelper.getRecoPluginHelper();
        recoPluginHelper.setContext(context);
        m_viewHandle = nativeViewHolderInitObj();

        // setViewHolder refuses off the main thread and its result is ignored here, so a holder
        // built on another thread is not registered.
        recoPluginHelper.getViewHelper().setViewHolder(this);
    }

    private native long nativeViewHolderInitObj();
}
