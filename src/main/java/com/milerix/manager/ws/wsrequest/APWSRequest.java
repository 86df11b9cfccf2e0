/*
 * Describes one web-service call and records its outcome. The call is typed by the response class
 * T, which is found by reflection or by an override of getResponseObjectClass. Callers set
 * headers, GET and POST parameters, files, cache flags and a listener, then pass the request to
 * APWSManager.doRequest. Setters record the final URL, body, headers, response, HTTP code, timings
 * and cancel state. getCacheKey hashes the method, the action and the sorted parameters into one
 * MD5 string.
 */
package com.milerix.manager.ws.wsrequest;

import android.util.Log;

import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.util.APHashUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class APWSRequest<T>
{
	/**
	 * LinkedHashMaps keep parameters in insertion order; files maps each key to a map from file
	 * name to bytes.
	 */
	private LinkedHashMap<String, String> headers;
	private LinkedHashMap<String, String> getParams;
	private LinkedHashMap<String, String> postParams;
	private LinkedHashMap<String, HashMap<String, byte[]>> files;
	private APWSManager.OutputFormat outputFormat;
	private APWSManager.HttpMethod method;
	private String action;
	private String customDomain;
	private String charset;
	/**
	 * Holds -1 until a response code is set.
	 */
	private int reponseHttpCode;
	private OnAPWSCallListener<T> onAPWSCallListener;
	/**
	 * Found from the generic superclass in the constructor, or left null when that fails.
	 */
	private Class<T> responseObjectClass;
	private T responseObject;
	private String responseContent;
	private boolean isSdkRequest;
	private LinkedHashMap<String, String> finalHeaders;
	private String finalUrl;
	private String finalBody;
	private long dateStart;
	private long dateEnd;
	private String tag;
	private boolean acceptParallelRequest;
	private boolean useLocalCache;
	/**
	 * Defaults to 30; nothing here states the unit.
	 */
	private long cacheMaxAge;
	private boolean useLocalCacheIfNoChange;
	private boolean useLocalCacheOnError;
	private boolean isRetrievedFromCache;
	private boolean cancelled;

	public APWSRequest(APWSManager.HttpMethod method, String action)
	{
		// Utilisation d'introspection pour trouvr la classe T
		try
		{
			// This works only when the runtime class directly extends APWSRequest with a concrete
			// type: new APWSRequest<Foo>(...){} yields Foo.class. A type variable or an
			// unparameterized superclass throws, is caught, and leaves the class null.
			responseObjectClass = (Class) (((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
		}
		catch (Exception e)
		{
			Log.d("APWSRequest", "unkown type");
		}
		
		this.method = method;
		this.action = action;
		// Defaults: parallel requests allowed, local cache off, cache used when nothing changed
		// and on error.
		this.acceptParallelRequest = true;
		this.useLocalCache = false;
		this.cacheMaxAge = 30;
		this.useLocalCacheIfNoChange = true;
		this.useLocalCacheOnError = true;
		this.isRetrievedFromCache = false;

		headers = new LinkedHashMap<String, String>();
		getParams = new LinkedHashMap<String, String>();
		postParams = new LinkedHashMap<String, String>();
		files = new LinkedHashMap<String, HashMap<String, byte[]>>();
		outputFormat = APWSManager.OutputFormat.JSON;
		reponseHttpCode = -1;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public void addHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public void addHeader(String key, int value)
	{
		addHeader(key, String.valueOf(value));
	}

	public void addHeader(String key, long value)
	{
		addHeader(key, String.valueOf(value));
	}

	public void addHeader(String key, float value)
	{
		addHeader(key, String.valueOf(value));
	}

	/**
	 * Booleans are sent as "1" or "0"; the GET and POST overloads below use the same encoding.
	 */
	public void addHeader(String key, boolean value)
	{
		addHeader(key, String.valueOf(value ? 1 : 0));
	}

	/**
	 * Putting an existing key replaces its value but keeps the key's original position.
	 */
	public void addGetParam(String key, String value)
	{
		getParams.put(key, value);
	}

	public void addGetParam(String key, int value)
	{
		addGetParam(key, String.valueOf(value));
	}

	public void addGetParam(String key, long value)
	{
		addGetParam(key, String.valueOf(value));
	}

	public void addGetParam(String key, float value)
	{
		addGetParam(key, String.valueOf(value));
	}

	public void addGetParam(String key, boolean value)
	{
		addGetParam(key, String.valueOf(value ? 1 : 0));
	}

	public void addPostParam(String key, String value)
	{
		postParams.put(key, value);
	}

	public void addPostParam(String key, int value)
	{
		addPostParam(key, String.valueOf(value));
	}

	public void addPostParam(String key, long value)
	{
		addPostParam(key, String.valueOf(value));
	}

	public void addPostParam(String key, float value)
	{
		addPostParam(key, String.valueOf(value));
	}

	public void addPostParam(String key, boolean value)
	{
		addPostParam(key, String.valueOf(value ? 1 : 0));
	}

	public void addFile(String key, String fileName, String filepath) throws IOException
	{
		addFile(key, fileName, new File(filepath));
	}

	public void addFile(String key, String fileName, File file) throws IOException
	{
		// The whole file is read into an array sized by its length.
		int size = (int) file.length();
		byte[] bytes = new byte[size];

		BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
		buf.read(bytes, 0, bytes.length);
		buf.close();

		addFile(key, fileName, bytes);
	}

	/**
	 * The stream is drained in 2048-byte chunks and is not closed here, so the caller still owns
	 * it.
	 */
	public void addFile(String key, String fileName, InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    int nRead;
	    byte[] data = new byte[2048];
	    while ((nRead = inputStream.read(data, 0, data.length)) != -1)
	    {
	        buffer.write(data, 0, nRead);
	    }

	    buffer.flush();

	    byte[] bytes = buffer.toByteArray();
		
		addFile(key, fileName, bytes);
	}
	
	/**
	 * File names under one key accumulate; the same key and file name replaces the earlier bytes.
	 */
	public void addFile(String key, String fileName, byte[] bytes)
	{
		if (!files.containsKey(key))
		{
			files.put(key, new HashMap<String, byte[]>());
		}

		files.get(key).put(fileName, bytes);
	}

	public void setAcceptParallelRequest(boolean acceptParallelRequest)
	{
		this.acceptParallelRequest = acceptParallelRequest;
	}
	
	public boolean isAcceptParallelRequest()
	{
		return acceptParallelRequest;
	}

	public LinkedHashMap<String, HashMap<String, byte[]>> getFiles()
	{
		return files;
	}

	public APWSManager.HttpMethod getMethod()
	{
		return method;
	}

	public String getAction()
	{
		return action;
	}

	public LinkedHashMap<String, String> getHeaders()
	{
		return headers;
	}

	public void setHeaders(LinkedHashMap<String, String> headers)
	{
		this.headers = headers;
	}

	public LinkedHashMap<String, String> getGetParams()
	{
		return getParams;
	}

	public void setGetParams(LinkedHashMap<String, String> getParams)
	{
		// Null clears the current map instead of storing null; a non-null map is kept as given, so
		// later changes by the caller show through.
		if (getParams == null)
		{
			this.getParams.clear();
		}
		else
		{
			this.getParams = getParams;
		}
	}

	public void setPostParams(LinkedHashMap<String, String> formDatas)
	{
		if (formDatas == null)
		{
			postParams.clear();
		}
		else
		{
			postParams = formDatas;
		}
	}

	public LinkedHashMap<String, String> getPostParams()
	{
		return postParams;
	}

	public int getReponseHttpCode()
	{
		return reponseHttpCode;
	}

	public void setReponseHttpCode(int reponseHttpCode)
	{
		this.reponseHttpCode = reponseHttpCode;
	}

	public Class<T> getResponseObjectClass()
	{
		return responseObjectClass;
	}

	public void setResponseObjectClass(Class<T> responseObjectClass)
	{
		this.responseObjectClass = responseObjectClass;
	}

	/**
	 * Returns the same field as getReponseHttpCode.
	 */
	public int getResponseHttpCode()
	{
		return reponseHttpCode;
	}

	public String getResponseContent()
	{
		return responseContent;
	}

	/**
	 * The content and its from-cache flag are always set together.
	 */
	public void setResponseContent(String responseContent, boolean fromCache)
	{
		this.responseContent = responseContent;
		this.isRetrievedFromCache = fromCache;
	}

	public void setResponseObject(T responseObject)
	{
		this.responseObject = responseObject;
	}

	public T getResponseObject()
	{
		return responseObject;
	}

	public String getCharset()
	{
		// Defaults lazily to utf-8; the value is returned lowercased, so "UTF-8" comes back as
		// "utf-8", while the stored value keeps its case.
		if (charset == null)
		{
			setCharset("utf-8");
		}
		return charset.toLowerCase();
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public void setCustomDomain(String customDomain)
	{
		this.customDomain = customDomain;
	}

	public String getCustomDomain()
	{
		return customDomain;
	}

	public OnAPWSCallListener<T> getOnAPWSCallListener()
	{
		return onAPWSCallListener;
	}

	public void setOnAPWSCallListener(OnAPWSCallListener<T> onAPWSCallListener)
	{
		this.onAPWSCallListener = onAPWSCallListener;
	}

	public boolean isSdkRequest()
	{
		return isSdkRequest;
	}

	public String getResponseMD5Hash()
	{
		try
		{
			// Hashes the UTF-8 bytes of the response; an encoding failure yields null.
			return APHashUtil.encryptToMd5(responseContent.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	public void setIsSdkRequest(boolean isSdkRequest)
	{
		this.isSdkRequest = isSdkRequest;
	}
	
	/**
	 * Always false and paired with a no-op setter; the local-cache flags below are the ones that
	 * are stored.
	 */
	@Deprecated
	public boolean shouldUseCache()
	{
		return false;
	}
	
	
	@Deprecated
	public void setUseCache(boolean useCache)
	{
	}

	public boolean isUseLocalCache()
	{
		return useLocalCache;
	}

	public void setUseLocalCache(boolean useLocalCache)
	{
		this.useLocalCache = useLocalCache;
	}
	
	public boolean isUseLocalCacheOnError()
	{
		return useLocalCacheOnError;
	}

	/**
	 * Sets useLocalCacheOnError despite the shorter name; setUseLocalIfNoChange likewise sets
	 * useLocalCacheIfNoChange.
	 */
	public void setUseLocalOnError(boolean useLocalCacheOnError)
	{
		this.useLocalCacheOnError = useLocalCacheOnError;
	}

	public long getCacheMaxAge()
	{
		return cacheMaxAge;
	}

	public void setCacheMaxAge(long cacheMaxAge)
	{
		this.cacheMaxAge = cacheMaxAge;
	}

	public boolean isUseLocalCacheIfNoChange()
	{
		return useLocalCacheIfNoChange;
	}

	public void setUseLocalIfNoChange(boolean useLocalIfNoChange)
	{
		this.useLocalCacheIfNoChange = useLocalIfNoChange;
	}

	public boolean isRetrievedFromCache()
	{
		return isRetrievedFromCache;
	}

	public void setIsRetrievedFromCache(boolean isRetrievedFromCache)
	{
		this.isRetrievedFromCache = isRetrievedFromCache;
	}
	
	/**
	 * Headers and files are left out, so requests that differ only in those share a key. The
	 * string looks like "/method:<m>action:<a>/get:a=1&lang=fr/post:", with no separator between
	 * method and action.
	 */
	public String getCacheKey()
	{
		String toHash = "";
		toHash += "/method:" + getMethod();
		toHash += "action:" + getAction();
		
		// Sorting by key in a TreeMap makes the key independent of insertion order: adding lang
		// then a, or a then lang, hashes the same string.
		Map<String, String> treeMapGetParams = new TreeMap<String, String>(getGetParams());
		toHash += "/get:" + buildQueryString(treeMapGetParams);
		
		Map<String, String> treeMapPostParams = new TreeMap<String, String>(getPostParams());
		toHash += "/post:" + buildQueryString(treeMapPostParams);
		
		// The string is turned into bytes with the platform default charset before hashing.
		return APHashUtil.encryptToMd5(toHash.getBytes());
	}
	
    /**
     * Joins entries as key=value with &, URL-encoded in UTF-8 so that "a b" becomes "a+b"; an
     * empty map gives "".
     */
    private String buildQueryString(Map<String, String> params) 
    {
        StringBuilder sb = new StringBuilder();
        	
        for (Map.Entry<String, String> e : params.entrySet())
        {
			if (sb.length() > 0)
			{
			    sb.append('&');
			}
			
			try
			{
			    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			catch (UnsupportedEncodingException e1)
			{
			    // If encoding is unsupported, the key and value are appended unencoded.
			    sb.append(e.getKey()).append('=').append(e.getValue());
			}
        }

        return sb.toString();
    }
    
	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

	public long getDateStart()
	{
		return dateStart;
	}

	public void setDateStart(long dateStart)
	{
		this.dateStart = dateStart;
	}

	public long getDateEnd()
	{
		return dateEnd;
	}

	public void setDateEnd(long dateEnd)
	{
		this.dateEnd = dateEnd;
	}

	public String getFinalUrl()
	{
		return finalUrl;
	}

	public void setFinalUrl(String finalUrl)
	{
		this.finalUrl = finalUrl;
	}

	public String getFinalBody()
	{
		return finalBody;
	}

	public void setFinalBody(String finalBody)
	{
		this.finalBody = finalBody;
	}

	public LinkedHashMap<String, String> getFinalHeaders()
	{
		return finalHeaders;
	}

	public void setOutputFormat(APWSManager.OutputFormat outputFormat)
	{
		this.outputFormat = outputFormat;
	}	
	
	public APWSManager.OutputFormat getOutputFormat()
	{
		return outputFormat;
	}

	public void setFinalHeaders(LinkedHashMap<String, String> finalHeaders)
	{
		this.finalHeaders = finalHeaders;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}
	
	@Override
	public String toString() 
	{
		// Uses the enum name of the method, for example a GET request on an action prints as that
		// name, a dash, then the action.
		return getMethod().name() + " - " + getAction();
	}
}
