/*
 * Links a drawing surface to a native OpenGL renderer by passing on surface lifecycle events and
 * touch input. Construction creates the native object before registering the holder callback, so
 * surface events arrive only after that object exists. On each surface change, the new size and
 * the display rotation go to native. The rotation is moved one step on devices whose natural
 * orientation is landscape. Touches are reduced to down, move and up with integer coordinates.
 */
package com.rentarex.idrecoplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

@SuppressLint( "ClickableViewAccessibility" )
final class OpenGLView extends SurfaceView implements SurfaceHolder.Callback
{
	private static String TAG = "OpenGLView";

	// Fields
	Context m_AndroidContext = null;

	public OpenGLView( @NonNull Context context )
	{
		super( context );

		startInit( context );
	}

	public OpenGLView( @NonNull Context context, @NonNull AttributeSet attrs )
	{
		super( context, attrs );

		startInit( context );
	}

	/**
	 * Shared by both constructors, so the view is set up the same way whether built in code or
	 * inflated from layout attributes.
	 */
	private void startInit( @NonNull Context context )
	{
		m_AndroidContext = context;

		// as default background of openGL view set transparent
		setBackgroundColor( Color.TRANSPARENT );

		// create native OpenGL object
		nativeOpenGLinitObj();

		// add callback for OpenGL view
		getHolder().addCallback( this );
	}

	// *************************************************************************
	// ********Surface interface to trigger OpenGL callbacks********
	// *************************************************************************
	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		nativeOpenGLOnCreate( holder.getSurface() );
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		nativeOpenGLOnDestroy( holder.getSurface() );
	}

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		// get current orientation
		int currentOrientation = 0;
		WindowManager windowManager = (WindowManager)m_AndroidContext.getSystemService( Context.WINDOW_SERVICE );
		currentOrientation = windowManager.getDefaultDisplay().getRotation();

		// devices with landscape as natural orientation get rotation shifted by one step
		int defaultOrientation = OsHelper.getDeviceDefaultOrientation( m_AndroidContext );
		if( Configuration.ORIENTATION_LANDSCAPE == defaultOrientation )
		{
			// rotate orientation
			switch( currentOrientation )
			{
				// For example, a landscape-natural device reporting ROTATION_90 is passed on as
				// ROTATION_180, and ROTATION_270 wraps round to ROTATION_0.
				case Surface.ROTATION_0:
					currentOrientation = Surface.ROTATION_90;
					break;
				case Surface.ROTATION_90:
					currentOrientation = Surface.ROTATION_180;
					break;
				case Surface.ROTATION_180:
					currentOrientation = Surface.ROTATION_270;
					break;
				case Surface.ROTATION_270:
					currentOrientation = Surface.ROTATION_0;
					break;
			}
		}

		nativeOpenGLOnChange( holder.getSurface(), width, height, currentOrientation );
	}

	// *************************************************************************
	// ********Touch events passed to native********
	// *************************************************************************
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		//Get the type
		int type = event.getAction();

		// A cancelled gesture is reported as a release, so native always sees the touch end.
		if( type == MotionEvent.ACTION_CANCEL )
		{
			type = MotionEvent.ACTION_UP;
		}

		// Other action values, such as secondary pointer events, fail this test and return false,
		// leaving them unconsumed.
		if( type == MotionEvent.ACTION_DOWN
		||	type == MotionEvent.ACTION_MOVE
		||	type == MotionEvent.ACTION_UP )
		{
			// Only the first pointer's position is sent, truncated to whole pixels.
			nativeOpenGLTouchEvent( (int)event.getX(), (int)event.getY(), type );

			return true;
		}
		else
		{
			return false;
		}
	}

	// Native routine
	private native void nativeOpenGLinitObj();
	private native void nativeOpenGLOnCreate( Surface surface );
	private native void nativeOpenGLOnDestroy( Surface surface );
	private native void nativeOpenGLOnChange( Surface surface, int width, int height, int orientation );
	private native void nativeOpenGLTouchEvent( int x, int y, int type );
}
