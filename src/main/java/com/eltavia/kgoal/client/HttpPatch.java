/*
 * Keeps HttpPost's body support but reports PATCH as the method, so a body can be sent with PATCH.
 */
package com.eltavia.kgoal.client;

import org.apache.http.client.methods.HttpPost;

public class HttpPatch extends HttpPost 
{
	public final static String METHOD_NAME = "PATCH"; 

	public HttpPatch(String url) 
	{
		super(url);
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
}
