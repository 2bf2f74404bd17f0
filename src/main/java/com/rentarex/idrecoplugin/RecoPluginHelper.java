package com.rentarex.idrecoplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Process-wide singleton, created eagerly during class initialisation.
 */
public final class  RecoPluginHelper
{
	// Singleton instance of helper
	private static RecoPluginHelper s_recoPluginHelper;

	// init singleton
	static
	{
		s_recoPluginHelper = new RecoPluginHelper();
	}

	// Fields
	private String m_resourceFolder = "iDRecoPlugin";

	private Context m_context = null;

	private OsHelper m_osHelper = null;
	private CameraManager m_cameraManager = null;
	private Camera2Manager m_camera2Manager = null;
	private MotionManager m_motionManager = null;
	private LocationHelper m_locationHelper = null;
	private IDPluginViewHelper m_viewHelper = null;
	private NetworkHelper m_networkHelper = null;

	/**
	 * Returns the singleton instance of helper
	 *
	 * @return the singleton instance
	 */
	public static RecoPluginHelper getRecoPluginHelper()
	{
		return s_recoPluginHelper;
	}

	/**
	 * Update context of the system helpers;
	 * This is critical to keep updated for propoer work of helpers
	 * It should be done always in OnCreate and OnResume
	 *
	 * @param context [in] applications context
	 */
	public synchronized boolean setContext( @NonNull Context context )
	{
		// check if we got already init
		if( m_context == context )
		{
			return true;
		}

		m_context = context;

		// init native
		nativeInitPluginHelper();

		// init different helpers
		initOSHelper( context );
		m_osHelper.updatePluginResources( m_resourceFolder );
		initCameraManager( context );
		initMotionManager( context );
		initLocationHelper( context );
		initViewHelper( context );
		initNetworkHelper( context );

		return true;
	}

	/**
	 * Returns the context that was set in setContext()
	 *
	 * @return context
	 */
	public Context getContext()
	{
		return m_context;
	}

	/**
	 * Set folder for resources;
	 * This method is lightweight check if it can be called everytime when we need it.
	 *
	 * @param resourceFolder [in] folder name where resources are located
	 */
	public synchronized void setResourceFolder( @NonNull String resourceFolder )
	{
		// Before the first setContext this call does nothing, and the folder name is not stored.
		if( m_osHelper != null )
		{
			if( !m_resourceFolder.equals( resourceFolder ) )
			{
				// update
				m_resourceFolder = resourceFolder;
				m_osHelper.updatePluginResources( resourceFolder );
			}
		}
	}

	/**
	 * Returns the set of view to access plugin functionality
	 *
	 * @return current view helper
	 */
	public IDPluginViewHelper getViewHelper()
	{
		return m_viewHelper;
	}

	// Accessors for particular mechanism
	private void initOSHelper( @NonNull Context context )
	{
		if( m_osHelper == null )
		{
			// m_context equals context at this point, since setContext assigns it before calling
			// here.
			m_osHelper = new OsHelper( m_context );
		}
		else
		{
			// just context update
			m_osHelper.setContext( context );
		}
	}

	private void initCameraManager( @NonNull Context context )
	{
		// check API version
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 )
		{
			if( m_camera2Manager == null )
			{
				m_camera2Manager = new Camera2Manager( context );
			}
			else
			{
				// just context update
				m_camera2Manager.setContext( context );
			}
		}
		else
		{
			if( m_cameraManager == null )
			{
				m_cameraManager = new CameraManager( context );
			}
			else
			{
				// just context update
				m_cameraManager.setContext( context );
			}
		}
	}

	private void initMotionManager( @NonNull Context context )
	{
		if( m_motionManager == null )
		{
			m_motionManager = new MotionManager( context );
		}
		else
		{
			// just context update
			m_motionManager.setContext( context );
		}
	}

	private void initLocationHelper( @NonNull Context context )
	{
		if( m_locationHelper == null )
		{
			m_locationHelper = new LocationHelper( context );
		}
		else
		{
			// just context update
			m_locationHelper.setContext( context );
		}
	}

	private void initViewHelper( @NonNull Context context )
	{
		if( m_viewHelper == null )
		{
			m_viewHelper = new IDPluginViewHelper( context );
		}
		else
		{
			// just context update
			m_viewHelper.setContext( context );
		}
	}

	private void initNetworkHelper( @NonNull Context context )
	{
		if( m_networkHelper == null )
		{
			m_networkHelper = new NetworkHelper( context );
		}
		else
		{
			// just context update
			m_networkHelper.setContext( context );
		}
	}

	/**
	 * Create picture with watermark
	 *
	 * @param fileName [in] destination file
	 * @param text [in] watermark text
	 */
	public static boolean createWatermark( String fileName, String[] text )
	{
		LogHelper.LOG_ENTRY_FUN_ARGS( "fileName = " + fileName + " text: " + text );

		// text must hold at least one line, because text[0] is read unconditionally.
		int maxLines = text.length;

		// create bitmap obejct (that accept drawing)
		Bitmap bitmap = Bitmap.createBitmap( 400, 20 + 30 * maxLines, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );

		// anti-aliased paint; draw light gray rectangle as background
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setColor( Color.LTGRAY );
		paint.setStyle( Paint.Style.FILL );
		canvas.drawRect( 0, 0, 400, 20 + 30 * maxLines, paint );

		// draw string
		paint.setTextAlign( Paint.Align.LEFT );
		paint.setColor( Color.BLACK );
		paint.setTextSize( 24 );
		canvas.drawText( text[0], 10, 30, paint );
		paint.setTextSize( 16 );

		for( int i = 1; i < maxLines; i++ )
		{
			canvas.drawText( text[i], 10, 30 * ( i + 1 ), paint );
		}

		// write to file
		boolean ret = false;
		try
		{
			FileOutputStream fOut = new FileOutputStream( new File( fileName ) );
			// JPEG at quality 90. The alpha channel of the ARGB bitmap is not kept.
			bitmap.compress( Bitmap.CompressFormat.JPEG, 90, fOut );
			ret = true;
			try
			{
				fOut.flush();
				fOut.close();
			}
			catch( IOException e )
			{
				// ret is set to true before closing, so a failed flush or close turns the result
				// back to false.
				ret =  false;
			}
		}
		catch( FileNotFoundException e )
		{
			LogHelper.log( Log.INFO, "error during saving " + fileName );
		}

		return ret;
	}

	// Native routine
	private native void nativeInitPluginHelper();
}
