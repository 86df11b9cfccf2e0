package com.milerix.manager.ws.wsrequest;

import com.milerix.manager.ws.APWSManager;

/**
 * A request whose response is mapped to the given class (String, JSONObject, JSONArray, or a bean
 * read by Jackson).
 */
public class APWSObjectRequest<T> extends APWSRequest<T>
{
	public APWSObjectRequest(APWSManager.HttpMethod method, String action, Class<T> responseObjectClass)
	{
		super(method, action);
		setResponseObjectClass(responseObjectClass);
	}
}
