package com.milerix.manager.ws.wsrequest;

import com.milerix.manager.ws.APWSManager;

/**
 * A request whose response is handed on as its raw text.
 */
public class APWSStringRequest extends APWSRequest<String>
{
	public APWSStringRequest(APWSManager.HttpMethod method, String action)
	{
		super(method, action);
	}
}
