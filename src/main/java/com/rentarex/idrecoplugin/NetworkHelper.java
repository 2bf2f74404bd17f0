package com.rentarex.idrecoplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/**
 * HTTP helper backed by a native object created in the constructor. Codes 0, 1, 3 and 4 are local
 * failures. Any HTTP status other than 200 is passed through as the error code, so callers can see
 * values beyond the listed 4xx constants.
 */
final class NetworkHelper
{
	public static final int ERROR_SUCCESS						= 0;

	public static final int ERROR_FAILTURE_INVALID_ARGUMENT		= 1;

	public static final int ERROR_NETWORK_SERVER_TIMEOUT		= 3;
	public static final int ERROR_NETWORK_NOT_AVAIBLE			= 4;

	// Http 400 error range
	public static final int ERROR_NETWORK_SERVER_ERROR_400	= 400;
	public static final int ERROR_NETWORK_SERVER_ERROR_401	= 401;
	public static final int ERROR_NETWORK_SERVER_ERROR_403	= 403;
	public static final int ERROR_NETWORK_SERVER_ERROR_404	= 404;
	public static final int ERROR_NETWORK_SERVER_ERROR_406	= 406;
	/**
	 * Holds either an error code with a null reply or ERROR_SUCCESS with the reply text. This is
	 * an inner class, so each instance needs an enclosing NetworkHelper.
	 */
	public final class Response
	{
		public int m_errorCode = ERROR_SUCCESS;
		public String m_serverReply = null;

		/**
		 * Create a response object
		 *
		 * @param errorCode [in] error code
		 */
		public Response( int errorCode )
		{
			LogHelper.LOG_ENTRY_FUN_ARGS( "errorCode = " + errorCode );

			m_errorCode = errorCode;
			m_serverReply = null;
		}

		/**
		 * Create a response object
		 *
		 * @param serverReply [in] server reply
		 */
		public Response( @NonNull String serverReply )
		{
			LogHelper.LOG_ENTRY_FUN_ARGS( "serverReply = " + serverReply );

			m_errorCode = ERROR_SUCCESS;
			m_serverReply = serverReply;
		}

		/**
		 * Returns the error code
		 *
		 * @return error code
		 */
		public int getErrorCode()
		{
			LogHelper.LOG_ENTRY_FUN();

			return m_errorCode;
		}

		/**
		 * Returns the reply associated with response.
		 *
		 * @return reply
		 */
		public String getServerReply()
		{
			LogHelper.LOG_ENTRY_FUN();

			return m_serverReply;
		}
	}

	// Fields
	private Context m_context = null;
	/**
	 * Used as both the connect timeout and the read timeout, in milliseconds.
	 */
	private int m_connectionTimeOut = 1000;

	/**
	 * Create helper for Network requests
	 *
	 * @param context [in] application context
	 */
	public NetworkHelper( @NonNull Context context )
	{
		LogHelper.LOG_ENTRY_FUN_ARGS( "context = " + context );

		// set context
		setContext( context );

		// create helper in native
		nativeInitObject();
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
	}

	/**
	 * Checks if we have connection to internet
	 *
	 * @return true if connection is available
	 */
	public boolean isNetworkConnected()
	{
		LogHelper.LOG_ENTRY_FUN();

		ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network. A network that is
		// still connecting counts as connected.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Set expiry time for connection (default is 1000ms)
	 *
	 * @param connectionTimeOut [in] expiry time in milliseconds
	 * @return true if successful
	 */
	public boolean setConnectionTimeOut( int connectionTimeOut )
	{
		LogHelper.LOG_ENTRY_FUN_ARGS( "connectionTimeOut = " + connectionTimeOut );

		// Zero and negative values are rejected. For HttpURLConnection a timeout of zero means
		// wait forever.
		if( connectionTimeOut > 0 )
		{
			m_connectionTimeOut = connectionTimeOut;

			return true;
		}

		return false;
	}

	/**
	 * Send request to the server
	 *
	 * @param urlStr         [in] with address of server e.g. https://example.com:443
	 * @param methodStr      [in] method of GET/POST etc type of communication e.g. https GET
	 * @param headers        [in] additional headers; can be null
	 * @param body           [in] with body of communication; can be null
	 * @return reply
	 */
	public Response performRequest( @NonNull String urlStr
			, @NonNull String methodStr
			, Map<String, String> headers
			, byte[] body
	)
	{
		LogHelper.LOG_ENTRY_FUN_ARGS( "urlStr = " + urlStr
									+ ", methodStr = " + methodStr
									+ ", headers = " + headers
									+ ", body = " + ( body == null ? 0 : body.length ) );

		final HttpURLConnection conn;

		try
		{
			// MalformedURLException is a subclass of IOException, so its catch has to come before
			// the IOException catch to map to INVALID_ARGUMENT.
			conn = (HttpURLConnection)new URL( urlStr ).openConnection();
		}
		catch( MalformedURLException ex )
		{
			LogHelper.log( Log.INFO, ex.getMessage() );

			return new Response( ERROR_FAILTURE_INVALID_ARGUMENT );
		}
		catch( IOException ex )
		{
			LogHelper.log( Log.INFO, ex.getMessage() );

			return new Response( ERROR_NETWORK_NOT_AVAIBLE );
		}


		// These settings only take effect before the connection is made, so they must stay ahead
		// of the request below.
		conn.setInstanceFollowRedirects( true );
		conn.setConnectTimeout( m_connectionTimeOut );
		conn.setReadTimeout( m_connectionTimeOut );

		// prepare reply
		Response response = null;

		try
		{
			// An unknown method name throws ProtocolException, which is reported as
			// ERROR_NETWORK_NOT_AVAIBLE and not as an invalid argument.
			conn.setRequestMethod( methodStr );

			// copy headers
			if( headers != null )
			{
				for( String headerKey : headers.keySet() )
				{
					conn.addRequestProperty( headerKey, headers.get( headerKey ) );
				}
			}

			// copy body
			if( body != null )
			{
				// setDoOutput has to be called before getOutputStream. A non-null body, even an
				// empty one, enables output.
				conn.setDoOutput( true );
				DataOutputStream out = new DataOutputStream( conn.getOutputStream() );
				out.write( body );
				out.close();
			}

			// get response
			int responseCode = conn.getResponseCode();
			// Only 200 counts as success. Other 2xx codes such as 201 or 204 come back as error
			// codes with no reply.
			if( HttpURLConnection.HTTP_OK == responseCode )
			{
				response = new Response( getReply( conn.getInputStream() ) );
			}
			else
			{
				response = new Response( responseCode );
			}
		}
		catch( ProtocolException ex )
		{
			LogHelper.log( Log.INFO, ex.getMessage() );

			response = new Response( ERROR_NETWORK_NOT_AVAIBLE );
		}
		catch( SocketTimeoutException ex )
		{
			LogHelper.log( Log.INFO, ex.getMessage() );

			response = new Response( ERROR_NETWORK_SERVER_TIMEOUT );
		}
		catch( IOException ex )
		{
			LogHelper.log( Log.INFO, ex.getMessage() );

			response = new Response( ERROR_NETWORK_NOT_AVAIBLE );
		}

		// close connection
		conn.disconnect();

		return response;
	}

	/**
	 * Download file.
	 *
	 * @param from  [in] source of file
	 * @param to    [in] destination of file
	 * @return true if successful, else false
	 */
	public boolean downloadFile( @NonNull String from, @NonNull String to )
	{
		LogHelper.LOG_ENTRY_FUN_ARGS( "from = " + from + ", to = " + to );

		final HttpURLConnection conn;

		try
		{
			conn = (HttpURLConnection)new URL( from ).openConnection();
		}
		catch( MalformedURLException ex )
		{
			LogHelper.log( Log.INFO, ex.getMessage() );

			return false;
		}
		catch( IOException ex )
		{
			LogHelper.log( Log.INFO, ex.getMessage() );

			return false;
		}

		conn.setConnectTimeout( m_connectionTimeOut );
		conn.setReadTimeout( m_connectionTimeOut );
		conn.setInstanceFollowRedirects( true );

		InputStream is = null;
		try
		{
			is = conn.getInputStream();
		}
		catch( IOException ex )
		{
			LogHelper.log( Log.INFO, ex.getMessage() );
			conn.disconnect();

			return false;
		}

		OutputStream os = null;

		try
		{
			os = new FileOutputStream( to );
		}
		catch( FileNotFoundException ex )
		{
			LogHelper.log( Log.INFO, ex.getMessage() );
			conn.disconnect();

			return false;
		}

		// A read or write error part way fails the download.
		boolean copied = true;
		try
		{
			byte[] bytes = new byte[1024];
			int count;
			// Copies in 1024-byte chunks. An HTTP error status makes getInputStream throw, and the
			// method returns false before the file is created.
			while( (count = is.read( bytes, 0, 1024 )) != -1 )
			{
				os.write( bytes, 0, count );
			}
		}
		catch( Exception ex )
		{
			copied = false;
		}

		try
		{
			os.close();
		}
		catch( IOException ex )
		{
		}

		conn.disconnect();

		return copied;
	}

	/**
	 * Reads the whole body line by line and joins the lines without separators, so "a\nb" becomes
	 * "ab". The default charset is used, and the stream is closed here.
	 */
	private static String getReply( InputStream is ) throws IOException
	{
		LogHelper.LOG_ENTRY_FUN();

		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( is ) );
		StringBuilder sb = new StringBuilder();

		String line;
		while( ( line = bufferedReader.readLine() ) != null )
		{
			sb.append( line );
		}
		bufferedReader.close();
		is.close();

		return sb.toString();
	}

	// Native routine
	private native void nativeInitObject();
}
