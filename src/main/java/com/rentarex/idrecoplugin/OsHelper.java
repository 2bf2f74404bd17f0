package com.rentarex.idrecoplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class OsHelper
{
	// Versions
	private static final int ANDROID_VERSION_LOWER_GINGERBREAD				= -1;
	private static final int ANDROID_VERSION_GINGERBREAD					=  0;
	private static final int ANDROID_VERSION_GINGERBREAD_MR1				=  1;
	private static final int ANDROID_VERSION_HONEYCOMB						=  2;
	private static final int ANDROID_VERSION_HONEYCOMB_MR1					=  3;
	private static final int ANDROID_VERSION_HONEYCOMB_MR2					=  4;
	private static final int ANDROID_VERSION_ICE_CREAM_SANDWICH				=  5;
	private static final int ANDROID_VERSION_ICE_CREAM_SANDWICH_MR1			=  6;
	private static final int ANDROID_VERSION_JELLY_BEAN						=  7;
	private static final int ANDROID_VERSION_JELLY_BEAN_MR1					=  8;
	private static final int ANDROID_VERSION_JELLY_BEAN_MR2					=  9;
	private static final int ANDROID_VERSION_KITKAT							= 10;
	private static final int ANDROID_VERSION_KITKAT_WATCH					= 11;
	private static final int ANDROID_VERSION_LOLLIPOP						= 12;
	private static final int ANDROID_VERSION_LOLLIPOP_MR1					= 13;
	private static final int ANDROID_VERSION_MARSHMALLOW					= 14;
	private static final int ANDROID_VERSION_UPPER_MARSHMALLOW				= 15;

	private static final String PREFS_NAME = "iDRecoPlugin_Settings";
	private static final String INSTALLED_KEY = "InstalledTime";
	private static final String INSTALLED_PATH = "InstalledPath";

	// execute shell
	public static class ExecShell
	{
		public static enum SHELL_CMD
		{
			/**
			 * Passed to exec as an argument array, so no shell parses it.
			 */
			check_su_binary(new String[]
					{
							"/system/xbin/which",
							"su"
					}
			);

			String[] command;

			SHELL_CMD( String[] command )
			{
				this.command = command;
			}
		}

		public ArrayList<String> executeCommand( SHELL_CMD shellCmd )
		{
			String line = null;
			ArrayList<String> fullResponse = new ArrayList<String>();
			Process localProcess = null;

			try
			{
				// Returns null only when the process cannot be started. Otherwise it returns the
				// stdout lines, possibly none. A read error keeps the lines read so far.
				localProcess = Runtime.getRuntime().exec( shellCmd.command );
			}
			catch( Exception e )
			{
				return null;
			}

			BufferedReader in = new BufferedReader( new InputStreamReader( localProcess.getInputStream() ) );
			try
			{
				while( ( line = in.readLine() ) != null )
				{
					// add line to reply
					fullResponse.add( line );
				}
			}
			catch( Exception ex )
			{
			}

			// the process is ended, which also closes its streams
			localProcess.destroy();

			return fullResponse;
		}
	};

	// Fields
	private ResourceManager m_resourceManager = null;
	private Context m_context = null;
	private static final String ASSET_FOLDER = "asset";

	/**
	 * Create helper for OS functionality
	 *
	 * @param context [in] application context
	 */
	public OsHelper( @NonNull Context context )
	{
		// The context is set first because the native setters below read m_context. The native
		// object is created before any of them are called.
		LogHelper.LOG_ENTRY_FUN_ARGS( "context = " + context );

		// set context
		setContext( context );

		// create helper in native
		nativeOSInitObj();

		// update tmp path
		nativeOSSetTempPath( m_context.getFilesDir().getAbsolutePath() );

		// update bundle ID
		nativeSetAppBundleID( m_context.getApplicationContext().getPackageName() );

		// update device data
		nativeOSSetDeviceData( Settings.Secure.getString( m_context.getContentResolver(), Settings.Secure.ANDROID_ID )
				, "" + android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL
		);
	}

	/**
	 * Changer context of parent app;
	 * Set as you want after app start, also after orientation change.
	 *
	 * @param context [in] new context of app
	 */
	public void setContext( @NonNull Context context )
	{
		LogHelper.LOG_ENTRY_FUN_ARGS( "context = " + context );

		m_context = context;
		// A new ResourceManager is built on every context change so that it uses the new context.
		m_resourceManager = new ResourceManager( m_context );
	}

	/**
	 * Update folder with resources
	 *
	 * @param resourceFolder [in] resorce folder name
	 * @return true if resource folder got updated
	 */
	public boolean updatePluginResources( @NonNull String resourceFolder )
	{
		LogHelper.LOG_ENTRY_FUN_ARGS( "resourceFolder = " + resourceFolder );

		// get info about app
		PackageManager pm = m_context.getPackageManager();
		ApplicationInfo appInfo = null;
		try
		{
			appInfo = pm.getApplicationInfo( m_context.getApplicationContext().getPackageName(), 0 );
		}
		catch( PackageManager.NameNotFoundException ex )
		{
			LogHelper.log( Log.INFO, ex.getMessage() );
		}

		// check if app changed since resource folder update
		String appFile = appInfo.sourceDir;
		long installedTime = new File( appFile ).lastModified();
		String assetsSaved = getAppString( INSTALLED_KEY );
		long savedTime = 0;
		// A missing or unparsable stored value leaves savedTime at 0.
		if( assetsSaved.length() > 0 )
		{
			try
			{
				savedTime = Long.parseLong( assetsSaved );
			}
			catch( NumberFormatException ex )
			{
				// convertion error
				LogHelper.log( Log.INFO, ex.getMessage() );
			}
		}

		String installedPath = getAppString( INSTALLED_PATH );
		// The copy runs when the APK changed or the folder name differs. Both keys are saved only
		// after a successful copy, so a failed copy is retried on the next call.
		if( installedTime != savedTime
		||	!installedPath.equals( resourceFolder ) )
		{
			// update resource folder
			if( !m_resourceManager.updatePluginResources( resourceFolder, ASSET_FOLDER ) )
			{
				// update failed
				return false;
			}

			// remember installation time and path of the resources
			saveAppString( INSTALLED_KEY, Long.toString( installedTime ) );
			saveAppString( INSTALLED_PATH, resourceFolder );
		}

		// update resource path
		String fullResourcePath = m_context.getFilesDir().getAbsolutePath() + "/" + ASSET_FOLDER + "/" + resourceFolder;
		nativeOSSetResourcePath( fullResourcePath );

		return true;
	}

	/**
	 * Checks the ANDROID version
	 *
	 * @return old or version of ANDROID
	 */
	public int getAndroidVersion()
	{
		LogHelper.LOG_ENTRY_FUN();

		// check SDK version to get suitable libs
		int version = ANDROID_VERSION_LOWER_GINGERBREAD;
		switch( android.os.Build.VERSION.SDK_INT )
		{
		case android.os.Build.VERSION_CODES.GINGERBREAD:
			version = ANDROID_VERSION_GINGERBREAD;
			break;

		case android.os.Build.VERSION_CODES.GINGERBREAD_MR1:
			version = ANDROID_VERSION_GINGERBREAD_MR1;
			break;

		case android.os.Build.VERSION_CODES.HONEYCOMB:
			version = ANDROID_VERSION_HONEYCOMB;
			break;

		case android.os.Build.VERSION_CODES.HONEYCOMB_MR1:
			version = ANDROID_VERSION_HONEYCOMB_MR1;
			break;

		case android.os.Build.VERSION_CODES.HONEYCOMB_MR2:
			version = ANDROID_VERSION_HONEYCOMB_MR2;
			break;

		case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH:
			version = ANDROID_VERSION_ICE_CREAM_SANDWICH;
			break;

		case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
			version = ANDROID_VERSION_ICE_CREAM_SANDWICH_MR1;
			break;

		case android.os.Build.VERSION_CODES.JELLY_BEAN:
			version = ANDROID_VERSION_JELLY_BEAN;
			break;

		case android.os.Build.VERSION_CODES.JELLY_BEAN_MR1:
			version = ANDROID_VERSION_JELLY_BEAN_MR1;
			break;

		case android.os.Build.VERSION_CODES.JELLY_BEAN_MR2:
			version = ANDROID_VERSION_JELLY_BEAN_MR2;
			break;

		case android.os.Build.VERSION_CODES.KITKAT:
			version = ANDROID_VERSION_KITKAT;
			break;

		case android.os.Build.VERSION_CODES.KITKAT_WATCH:
			version = ANDROID_VERSION_KITKAT_WATCH;
			break;

		case android.os.Build.VERSION_CODES.LOLLIPOP:
			version = ANDROID_VERSION_LOLLIPOP;
			break;

		case android.os.Build.VERSION_CODES.LOLLIPOP_MR1:
			version = ANDROID_VERSION_LOLLIPOP_MR1;
			break;

		case android.os.Build.VERSION_CODES.M:
			version = ANDROID_VERSION_MARSHMALLOW;
			break;

		default:
			// Any level above M maps to 15, and anything below Gingerbread maps to -1.
			version = (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M? ANDROID_VERSION_UPPER_MARSHMALLOW : ANDROID_VERSION_LOWER_GINGERBREAD);
			break;
		}

		return version;
	}

	/**
	 * Checks if device has root mode
	 *
	 * @return true if has root mode
	 */
	public boolean isDeviceRooted()
	{
		LogHelper.LOG_ENTRY_FUN();

		// SDK vs tag
		String buildTags = android.os.Build.TAGS;
		if( buildTags != null
		&&	buildTags.contains( "test-keys" ) )
		{
			return true;
		}

		// check another way
		try
		{
			File file = new File( "/system/app/Superuser.apk" );
			if( file.exists() )
			{
				return true;
			}
		}
		catch( Exception ex )
		{
		}

		// check if exists su
		ArrayList<String> reply = new ExecShell().executeCommand( ExecShell.SHELL_CMD.check_su_binary );
		// The lookup prints the path of su when there is one; no output means no su.
		if( reply != null && !reply.isEmpty() )
		{
			return true;
		}

		return false;
	}

	/**
	 * Save string in app persistent storage
	 *
	 * @param key   [in] key
	 * @param value [in] value
	 * @return true on success
	 */
	public synchronized boolean saveAppString( String key, String value )
	{
		LogHelper.LOG_ENTRY_FUN_ARGS( "key = " + key + " value = " + value );

		// commit writes synchronously, but its result is not checked, so this always returns true.
		SharedPreferences settings = m_context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putString( key, value );

		// everything was saved correctly
		editor.commit();

		return true;
	}

	/**
	 * Get string in app persistent storage
	 *
	 * @param key   [in] key
	 * @return value value ( or empty if there is no key )
	 */
	public synchronized String getAppString( String key )
	{
		LogHelper.LOG_ENTRY_FUN_ARGS( "key = " + key );

		// get data from API
		SharedPreferences settings = m_context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		// A missing key yields an empty string.
		String value = settings.getString( key, "" );

		LogHelper.log( 0, "OsHelper::getAppString, key = " + key + " value = " + value );

		return value;
	}

	/**
	 * calls method 'nativeOnSwitchToMainThread' in main thread
	 */
	public void switchToMainThread()
	{
		LogHelper.LOG_ENTRY_FUN();

		Handler mainHandler = new Handler( Looper.getMainLooper() );

		// if it is main thread
		if( Looper.getMainLooper().getThread() == Thread.currentThread() )
		{
			nativeOnSwitchToMainThread();
		}
		else
		{
			// switch to main thread
			mainHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// handle method in main thread
					nativeOnSwitchToMainThread();
				}
			} );
		}
	}

	// get default orientation of device
	public static int getDeviceDefaultOrientation( Context context )
	{
		LogHelper.LOG_ENTRY_FUN();

		WindowManager windowManager =  (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );

		Configuration config = context.getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();

		if(    ( rotation == Surface.ROTATION_0
		      || rotation == Surface.ROTATION_180 )
				&& config.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| ( ( rotation == Surface.ROTATION_90
		      || rotation == Surface.ROTATION_270 )
				&& config.orientation == Configuration.ORIENTATION_PORTRAIT) )
		{
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		else
		{
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	// Native routine
	private native void nativeOSInitObj();
	private native void nativeOSSetTempPath( String path );
	private native void nativeOSSetResourcePath( String path );
	private native void nativeSetAppBundleID( String bundleId );
	private native void nativeOSSetDeviceData( String androidId, String deviceName );
	private native void nativeOnSwitchToMainThread();
}
