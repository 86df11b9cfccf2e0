/*
 * Asks a web service whether a newer build of the app exists and offers it to the user. start
 * waits the given number of seconds, then runManager sends the installed versionName. The shared
 * listener opens a dialog only when the reply reports a newer version. Accepting opens the URL in
 * a browser for store builds. Otherwise the package is downloaded in the background, its package
 * name and signatures are checked against the installed app, and the installer is launched.
 * Declining a forced update ends the process.
 */
package com.milerix.manager.version;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.URLUtil;

import com.milerix.APConst;
import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.version.bean.APVersionBean;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.util.APLangUtils;
import com.milerix.util.APLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Module to check version of the applicatione
 * 
 * @examples
 * 
 * APVersionManager.start(2);
 */
public class APVersionManager extends MileRixModuleManagerBase
{
	
	/**
	 * Shared by every check; a null reply or one without a newer version does nothing.
	 */
	private static OnAPWSCallListener<APVersionBean> mOnVersionResult = new OnAPWSCallListener<APVersionBean>()
	{
		@Override
		public void onResponse(APWSRequest wsrequest, APVersionBean responseObject)
		{
			if (null != responseObject && responseObject.getHasNewer())
			{
				showDialog(responseObject.getNewVersion(), responseObject.getUrl(), responseObject.getFromStore(), responseObject.getMessage(), responseObject.getForced());
			}
		}
	};
	
	/**
	 * 
	 * @param delay
	 *            Delay in second
	 */
	public static final void start(final int delay)
	{
		// A Handler built this way binds to the calling thread's Looper, so start must be called
		// from a thread that has one.
		Handler handler = new Handler();
		// The delay is in seconds; start(2) posts the check 2000 ms later.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				APLog.printAPLog(APVersionManager.class, "STARTED AFTER DELAY (in seconds): " + delay);
				runManager();
			}
		}, delay * 1000);
	}
	
	/**
	 * Run the manager
	 */
	private static void runManager()
	{
		// Overriding getResponseObjectClass gives the bean class directly, whatever the
		// constructor's reflection found.
		final APWSRequest<APVersionBean> wsrequest = new APWSRequest<APVersionBean>(APWSManager.HttpMethod.GET, APConst.ACTION_VERSION)
		{
			@Override
			public Class<APVersionBean> getResponseObjectClass()
			{
				return APVersionBean.class;
			}
		};
		
		// Stays null if the package lookup fails, and is still sent as the current parameter.
		String version = null;
		PackageInfo pInfo = null;
		try
		{
			pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			version = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
        	APLog.printAPLog(APLog.Type.ERROR, APVersionManager.class, "Cannot get current versin: " + e.getMessage());
		}
		
		wsrequest.addGetParam("current", version);
		wsrequest.setOnAPWSCallListener(mOnVersionResult);
		wsrequest.setIsSdkRequest(true);
		
		APWSManager.doRequest(wsrequest);
	}
	
	/**
	 * Show dialog to ask user to install the new app
	 * @param newVersion
	 * @param url
	 * @param fromStore
	 * @param message
	 * @param forced
	 */
	private static void showDialog(final String newVersion, final String url, final Boolean fromStore, final String message, final Boolean forced)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setMessage(message);
				// A forced dialog cannot be dismissed by back or an outside touch, so the user
				// must press a button.
				if (forced)
				{
					builder.setCancelable(false);
				}
				
				DialogInterface.OnClickListener onDialogListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int button_id)
					{
						switch (button_id)
						{
							case DialogInterface.BUTTON_POSITIVE:
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// fromStore decides between handing the URL to a browser
										// and downloading the package in-app.
										if (fromStore)
										{
											openUrl(url);
										}
										else
										{
											downloadFileAndRun(url);
										}
									}
								});
								
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining a forced update exits with status 1; declining an
								// optional one just closes the dialog.
								if (forced)
								{
									System.exit(1);
								}
								break;
						}
					}
				};
				builder.setPositiveButton(APLangUtils.getInstance().getString(getContext(), APLangUtils.TextKey.OPEN_LINK), onDialogListener);
				builder.setNegativeButton(APLangUtils.getInstance().getString(getContext(), APLangUtils.TextKey.CANCEL), onDialogListener);
				builder.show();
			}
		});
	}
	
	/**
	 * Open an URL in the browser
	 * 
	 * @param url
	 */
	private static void openUrl(String url)
	{
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK is required because the activity is started from a Context, not necessarily an
		// Activity.
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(browserIntent);
	}
	
	/**
	 * Check that the archive is a version of this application signed with the same certificates
	 * 
	 * @param filepath
	 */
	private static boolean isSignedAsInstalledPackage(String filepath)
	{
		try
		{
			PackageManager pm = getContext().getPackageManager();
			String packageName = getContext().getPackageName();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(filepath, PackageManager.GET_SIGNATURES);
			// The check fails early when the archive cannot be parsed, has no signatures, or
			// declares a different package name.
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0 || !packageName.equals(archiveInfo.packageName))
			{
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null || installedInfo.signatures.length == 0)
			{
				return false;
			}
			// The signatures are compared as sets, so order does not matter: archive {A,B} against
			// installed {B,A} passes, but {A} against {A,B} fails.
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)).equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The installed package cannot be found, which is treated as a mismatch.
			return false;
		}
	}
	
	/**
	 * Download a file and run it
	 * 
	 * @param stringUrl
	 */
	private static void downloadFileAndRun(final String stringUrl)
	{
		
		// onPreExecute shows the progress dialog, doInBackground downloads and verifies away from
		// the UI thread, and onPostExecute dismisses the dialog and starts the installer only on
		// success.
		new AsyncTask<Void, Void, Boolean>()
		{
			private ProgressDialog mProgress;
			
			// Set in doInBackground and read in onPostExecute; AsyncTask makes the background
			// write visible there.
			public String mFilepath;
			
			@Override
			protected void onPreExecute()
			{
				mProgress = ProgressDialog.show(getActivity(), null, APLangUtils.getInstance().getString(getContext(), APLangUtils.TextKey.DOWNLOADING), true);
			}
			
			@Override
			protected Boolean doInBackground(Void... params)
			{
				try
				{
					// With no content disposition or MIME type, the name comes from the URL path,
					// for example app-2.apk for a URL ending in /app-2.apk.
					String filename = URLUtil.guessFileName(stringUrl, null, null);
					String folder = getContext().getExternalCacheDir().getAbsolutePath();
					
					// Target is the app's external cache directory, which the installer can read,
					// plus a name guessed from the URL.
					mFilepath = folder + "/" + filename;
					
					URL url = new URL(stringUrl);
					URLConnection connection = url.openConnection();
					connection.connect();
					
					// download the file
					InputStream input = new BufferedInputStream(url.openStream(), 8192);
					OutputStream output = new FileOutputStream(mFilepath);
					
					// The file is copied in chunks of up to 1024 bytes until read returns -1.
					byte data[] = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1)
					{
						output.write(data, 0, count);
					}
					
					output.flush();
					output.close();
					input.close();
					
					// A package that fails the check is deleted, so it does not stay in the cache.
					if (!isSignedAsInstalledPackage(mFilepath))
					{
						APLog.printAPLog(APLog.Type.ERROR, APVersionManager.class, "Error: downloaded package does not match the installed application");
						new File(mFilepath).delete();
						return false;
					}
					
					return true;
					
				}
				catch (Exception e)
				{
                	APLog.printAPLog(APLog.Type.ERROR, APVersionManager.class, "Error: " + e.getMessage());
				}
				return false;
			}
			
			@Override
			protected void onPostExecute(final Boolean success)
			{
				// The progress dialog is dismissed on both outcomes; a failure shows nothing
				// further to the user.
				mProgress.dismiss();
				
				if (success)
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The file Uri and the package-archive MIME type route the intent to the
					// system installer.
					intent.setDataAndType(Uri.parse("file://" + mFilepath), "application/vnd.android.package-archive");
					getContext().startActivity(intent);
				}
			}
			
		}.execute();
	}
}
