/*
 * Application object that caches the server version and holds a one-shot hand-off map.
 * getServerVersion falls back to the saved setting while the cached value is 0.
 * LoadServerVersionAsync fetches the version when none is cached, saves it, then runs the
 * callback; when a version is cached it runs the callback at once. Values put with AddToMap are
 * removed when taken.
 */
package com.sollenor.tasks2;

import android.app.Application;
import android.content.Context;

import com.sollenor.tasks2.Wrappers.DlxServerVersion;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class DlxApplication extends Application
{
	private int serverVersion;
	private Map<String, Object> map = new HashMap<String, Object>();

	public int getServerVersion()
	{
		// 0 means not loaded, so a saved value of 0 is reread on every call.
		if (serverVersion == 0)
		{
			serverVersion = SettingsManager.ReadServerVersion(this);
		}

		return serverVersion;
	}

	public void LoadServerVersionAsync(final Context context, final SecurityManager securityManager, final Callable<Object> func)
	{
		// Only the in-memory field is checked; a version saved earlier counts only if
		// getServerVersion has already loaded it.
		if (serverVersion == 0)
		{
				ServerVersionLoader serverVersionLoader = new ServerVersionLoader(context, new IAsyncTaskListener<AsyncTaskResult<DlxServerVersion>>()
				{
					@Override
					public void OnAsyncTaskComplete(AsyncTaskResult<DlxServerVersion> result)
					{
						DlxServerVersion serverVersionResult = result.GetResult();
						if (serverVersionResult != null && serverVersionResult.isSuccess())
						{
							serverVersion = serverVersionResult.ServerVersion;
							SettingsManager.SaveServerVersion(serverVersion, DlxApplication.this);

							try
							{
								func.call();
							}
							catch (Exception e)
							{
								Helpers.ShowErrorDialog(e.getMessage(), context);
							}
						}
						else if (serverVersionResult != null && serverVersionResult.isAccessDenied())
						{
							// Access denied leads to login instead of an error dialog, and func is
							// not called.
							securityManager.DoLogin();
						}
						else
						{
							Helpers.ShowErrorDialog(result.GetError() != null ? result.GetError().getMessage() : null, context);
						}
					}
				}, securityManager.GetCredentials());
				serverVersionLoader.execute();
			}
		else
		{
			try
			{
				func.call();
			}
			catch (Exception e)
			{
				Helpers.ShowErrorDialog(e.getMessage(), context);
			}
		}
	}

	public void AddToMap(String key, Object value)
	{
		if (map.containsKey(key))
		{
			map.remove(key);
		}
		map.put(key, value);
	}

	public Object TakeFromMap(String key)
	{
		Object object = null;
		// A missing key returns null, as does a key stored with a null value.
		if (map.containsKey(key))
		{
			object = map.get(key);
			map.remove(key);
		}
		return object;
	}
}
