package com.milerix.manager.ws;

import com.milerix.manager.ws.wsrequest.APWSRequest;

/**
 * Request callbacks. Only onResponse must be implemented; the other hooks default to doing
 * nothing, so overrides may skip the super call.
 */
public abstract class OnAPWSCallListener<T>
{
	public abstract void onResponse(APWSRequest wsrequest, T responseObject);
	
	public void onError(APWSRequest wsrequest, int http_code, String responseContent)
	{
	}
	
	/**
	 * When no connection is available
	 */
	public void onNoConnection(APWSRequest wsrequest, String lastResponse, long datemd5)
	{
	}
	
	public void doBefore(APWSRequest wsrequest)
	{
	}
	
	public void doAfter(APWSRequest wsrequest)
	{
	}
	
	/**
	 * Called when the user cancel a background request
	 */
	public void onCancel()
	{
	}
}
