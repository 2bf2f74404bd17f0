package com.rentarex.idrecoplugin.example;

import android.app.Activity;
import android.os.Bundle;

import com.rentarex.idrecoplugin.IDPluginViewHolder;

/**
 * The host app's part: its layout is an IDPluginViewHolder, whose constructor starts the plug-in.
 */
public class HostActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(new IDPluginViewHolder(this));
    }
}
