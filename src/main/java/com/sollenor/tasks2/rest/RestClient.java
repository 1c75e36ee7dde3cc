/*
 * Wraps HttpURLConnection for one URL. Callers set headers, optional credentials, body text and a
 * timeout, then call Execute. Execute stores the status code, reason phrase and whole body in
 * fields that the getters read afterwards. Each request overwrites the previous response, and
 * DownloadFile reuses the same instance by replacing the URL before a GET. Request and response
 * text is encoded and decoded as UTF-8.
 */
package com.sollenor.tasks2.rest;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.auth.NTCredentials;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Sends one HTTP request and keeps its status code and body text, for error codes too. The
 * credentials answer the server's Basic challenge as "DOMAIN\\user" (or "user") and password.
 */
public class RestClient
{
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	private String url;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private NTCredentials credentials;
	private String data;
	/**
	 * Milliseconds, used as both the connect and the read timeout of every request, so 20000
	 * allows twenty seconds for each.
	 */
	private int timeOut = 20000;
	private Context context;

	private int responseCode;
	private String responseMessage;
	private byte[] responseBytes;

	public RestClient(String url)
	{
		this.url = url;
	}

	public void AddHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public void SetCredentials(NTCredentials credentials)
	{
		this.credentials = credentials;
	}

	public NTCredentials GetCredentials()
	{
		return credentials;
	}

	public void SetData(String data)
	{
		this.data = data;
	}

	public void SetTimeOut(int timeOut)
	{
		this.timeOut = timeOut;
	}

	public void SetContext(Context context)
	{
		this.context = context;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getResponse()
	{
		return responseBytes == null ? null : new String(responseBytes, UTF8_CHARSET);
	}

	/**
	 * Text for a call that did not succeed, e.g. "404 Not Found: no such task".
	 */
	public String getErrorMessage()
	{
		String body = getResponse();
		// With code 500, reason "Server Error" and an empty body, the result is just "500 Server
		// Error"; the colon part is added only for a non-empty body.
		return responseCode + " " + responseMessage + (body != null && body.length() > 0 ? ": " + body : "");
	}

	public void Execute(RequestMethod method) throws Exception
	{
		Send(url, method, null);

		// The first request goes without credentials; a Basic challenge is answered once.
		if (responseCode == 401 && credentials != null)
		{
			// The header is "Basic " plus Base64 of "name:password" in UTF-8, and NO_WRAP keeps
			// line breaks out of the header value. A second 401 is left in responseCode for the
			// caller to see.
			Send(url, method, "Basic " + Base64.encodeToString((credentials.getUserPrincipal().getName() + ":" + credentials.getPassword()).getBytes(UTF8_CHARSET), Base64.NO_WRAP));
		}
	}

	/**
	 * Saves the file at url as storage/SolleNor/fileName.
	 */
	public void DownloadFile(String url, String fileName, File storage) throws Exception
	{
		this.url = url;
		Execute(RequestMethod.GET);
		// Any code but 200, including a 401 still left after the retry, throws with
		// getErrorMessage before any file is created.
		if (responseCode != 200)
		{
			throw new Exception(getErrorMessage());
		}

		File parentDir = new File(storage, "SolleNor");
		// mkdirs returns false when the folder already exists, so its result is not checked; a
		// folder that cannot be made surfaces as the FileOutputStream exception.
		parentDir.mkdirs();
		OutputStream output = new FileOutputStream(new File(parentDir, fileName));
		try
		{
			output.write(responseBytes);
		}
		finally
		{
			output.close();
		}
	}

	private void Send(String url, RequestMethod method, String authorization) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		try
		{
			connection.setRequestMethod(method.name());
			connection.setConnectTimeout(timeOut);
			connection.setReadTimeout(timeOut);
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (authorization != null)
			{
				connection.setRequestProperty("Authorization", authorization);
			}

			// A body goes only with non-GET methods, since setDoOutput(true) makes
			// HttpURLConnection send a GET as POST.
			boolean hasBody = data != null && method != RequestMethod.GET;
			connection.setDoOutput(hasBody);

			try
			{
				connection.connect();
			}
			catch (SocketTimeoutException e)
			{
				// Only the connect step is translated, keeping the message; a read timeout later
				// in getResponseCode stays a SocketTimeoutException.
				throw new ConnectTimeoutException(e.getMessage());
			}

			if (hasBody)
			{
				OutputStream output = connection.getOutputStream();
				output.write(data.getBytes(UTF8_CHARSET));
				output.close();
			}

			responseCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();
			// Codes of 400 and above are read from getErrorStream, since getInputStream throws for
			// them; the error stream can be null, which leaves the body empty.
			InputStream input = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (input != null)
			{
				byte[] buffer = new byte[8192];
				for (int read; (read = input.read(buffer)) != -1; )
				{
					body.write(buffer, 0, read);
				}
				input.close();
			}
			// After a Send that got a status, responseBytes is non-null even for an empty body, so
			// getResponse then gives "" rather than null.
			responseBytes = body.toByteArray();
		}
		finally
		{
			connection.disconnect();
		}
	}
}
