/*
 * Static HTTP helpers that build Apache HttpClient requests with JSON bodies and return the
 * response text. POST and PATCH go through getHttpsClient, which gives each call a fresh client
 * with fixed timeouts, while GET uses a default client; all of them read the body through
 * getContentAsString. Authorization differs: GET and the workout POST add a Basic header from a
 * user id and token, executeAuthorizedHttpPost always adds it, and PATCH sends a Token header.
 * Error handling also differs: GET and postRequest log the failure and return an empty string or
 * null, while the others rethrow to the caller.
 */
package com.eltavia.kgoal.client;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class RequestHandler
{
	

	/**
	 * Uses a plain DefaultHttpClient, so none of getHttpsClient's timeouts apply here. Any failure
	 * is logged and turned into an empty string rather than thrown.
	 */
	public static String executeHttpGet(String url, List<NameValuePair> data, String getBody, String token, String userId) throws Exception 
	{
		String responseStr = "";
		try 
		{
			HttpClient httpclient = new DefaultHttpClient();

			HttpGet request = new HttpGet();
			URI uriObj = new URI(url);
			request.setURI(uriObj);
			request.addHeader("Content-Type", "application/json");
			request.setHeader("Accept-Charset", "utf-8");
			// Both values are needed for the header. For userId "7" and token "abc" it becomes
			// "Basic NzphYmM=", with NO_WRAP keeping the Base64 text free of line breaks.
			if(token!=null && userId != null)
				request.addHeader("Authorization", "Basic " + Base64.encodeToString((userId + ":" + token).getBytes(), Base64.NO_WRAP));
            HttpResponse response = httpclient.execute(request);
            // getContentAsString returns null if reading fails, so this method can return null as
            // well as text.
            responseStr = getContentAsString(response.getEntity().getContent());

		} catch (Exception e) 
		{
			KGoalLogger.logHandledException(e);
			e.printStackTrace();
			responseStr = "";
		}
		return responseStr;
	}
	
	
	
	
	/**
	 * Returns the raw HttpResponse for the caller to read, or null when building or executing the
	 * request fails, since the exception is logged and not rethrown.
	 */
	public static HttpResponse postRequest(String url, List<NameValuePair> data, String postBody,Context context) throws Exception
	{
		HttpResponse response=null;
		try
		{
			HttpClient httpClient = getHttpsClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/json");
			
			if(postBody != null)
			{
				httppost.setEntity(new StringEntity(postBody));
			}
			// If both a body and form data are given, this later setEntity replaces the JSON body.
			if(data != null)
			{
				httppost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
			}
			response = httpClient.execute(httppost, localContext);
		}
		catch (Exception e)
		{
			KGoalLogger.logHandledException(e);
			
		}
		return response;
	}
	

	public static String executeHttpPost(String url, List<NameValuePair> data, String postBody, boolean isWorkOut, Context context) throws Exception
	{
		String serverResponse = "";
		try 
		{
			HttpClient httpClient = getHttpsClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/json");
			// A Basic header is added only when isWorkOut is true, built from the stored id and
			// token the same way as in executeHttpGet.
			if(isWorkOut) 
			{
				SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
				int userId = prefsManager.getUserId();
				String token = prefsManager.getUserToken();
				httppost.addHeader("Authorization", "Basic "+ Base64.encodeToString((String.valueOf(userId)+":"+token).getBytes(), Base64.NO_WRAP));
			}
			if(postBody != null)
			{
				httppost.setEntity(new StringEntity(postBody));
			}
			if(data != null)
			{
				httppost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
			}
			HttpResponse response = httpClient.execute(httppost, localContext);
			serverResponse = getContentAsString(response.getEntity().getContent());
			Log.d("RequestHandler", "URL = "+url);
			Log.d("RequestHandler", "Server response length = "+serverResponse.length());
		} catch (Exception e) 
		{
			// Rethrowing lets network and read failures reach the caller, unlike executeHttpGet.
			throw e;
		}
		return serverResponse;
	}
	
	/**
	 * Behaves like executeHttpPost with isWorkOut true: the Basic header from the stored id and
	 * token is always added. The URL, request body and response are also logged at debug level.
	 */
	public static String executeAuthorizedHttpPost(String url, List<NameValuePair> data, String postBody,Context context) throws Exception
	{
		String serverResponse = "";
		try 
		{
			HttpClient httpClient = getHttpsClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httppost = new HttpPost(url);
			httppost.addHeader("Content-Type", "application/json");
				SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
				String token = prefsManager.getUserToken();
				int userId = prefsManager.getUserId();
				httppost.addHeader("Authorization", "Basic "+ Base64.encodeToString((String.valueOf(userId)+":"+token).getBytes(), Base64.NO_WRAP));
			
			if(postBody != null)
			{
				httppost.setEntity(new StringEntity(postBody));
			}
			if(data != null)
			{
				httppost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
			}
			HttpResponse response = httpClient.execute(httppost, localContext);
			serverResponse = getContentAsString(response.getEntity().getContent());
			Log.d("RequestHandler", "URL = "+url);
			Log.d("RequestHandler", "body "+postBody);
			Log.d("RequestHandler", "Server response = "+serverResponse);
		} catch (Exception e) 
		{
			throw e;
		}
		return serverResponse;
	}
	
	public static String executeHttpPatch(String url , List<NameValuePair> data, String postBody, String userOauthToken) throws Exception
	{
		String serverResponse = "";
		try 
		{
			HttpClient httpClient = getHttpsClient();
			HttpPatch httpPatch = new HttpPatch(url);
			HttpContext localContext = new BasicHttpContext();

			httpPatch.addHeader("Content-Type", "application/json");
			httpPatch.setHeader("Accept-Charset", "utf-8");
			// The caller's token is sent with the Token scheme rather than Basic, and no user id
			// is included.
			httpPatch.setHeader("Authorization", "Token "+userOauthToken);
			if(postBody != null)
			{
				httpPatch.setEntity(new StringEntity(postBody));
			}
			if(data != null)
			{
				httpPatch.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
			}
			HttpResponse response = httpClient.execute(httpPatch, localContext);
			serverResponse = getContentAsString(response.getEntity().getContent());
		} catch (Exception e) 
		{
			throw e;
		}
		return serverResponse;
	}
	

	/**
	 * Builds a new client and connection manager on every call, so connections are not pooled
	 * between requests.
	 */
	public static HttpClient getHttpsClient() throws Exception
	{
		try 
		{
			SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// Timeouts are in milliseconds: the call fails after 4 s without a connection or 6 s
			// of inactivity while reading.
			int timeoutConnection = 4000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			int timeoutSocket = 6000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);
			SchemeRegistry registry = new SchemeRegistry();
			// These ports are only defaults; a URL with an explicit port such as 45380 still
			// connects to that port.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sslSocketFactory, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);

		} catch (Exception e) 
		{
			throw e;
		}
	}

	/**
	 * Converts the content of an <code>InputStream</code> to a <code>String</code>.
	 * 
	 * @param in the input stream to convert
	 * @return the contents of the <code>InputStream</code> as a <code>String</code>, or null if reading fails
	 */
	public static String getContentAsString(final InputStream in) 
	{
		// InputStreamReader uses the platform default charset, not the UTF-8 set on the client.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		final StringBuilder sb = new StringBuilder();
		try {
			String line;
			// readLine strips line terminators, so a body of "a\nb" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) 
		{
			return null;
		} 
		
		finally {
			try {
				// The stream is closed in every case, including after a read failure has returned
				// null.
				in.close();
			} catch (Exception e) 
			{
				KGoalLogger.logHandledException(e);
			}
		}
	}
}
