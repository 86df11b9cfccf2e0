/*
 * Holds one cached web-service reply: its MD5, the date it was cached and its raw content. Because
 * of the NON_NULL annotation, Jackson leaves out any field that is null.
 */
package com.milerix.manager.ws.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class APWSCache
{
	private String md5;
	private Date dateCache;
	private String content;
	
	public String getMd5()
	{
		return md5;
	}

	public void setMd5(String md5)
	{
		this.md5 = md5;
	}

	public Date getDateCache()
	{
		return dateCache;
	}

	public void setDateCache(Date dateCache)
	{
		this.dateCache = dateCache;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

}
