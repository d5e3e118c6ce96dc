/*
 * Fetches the JSON of each stored device identifier through one app-wide Volley queue and reports
 * the whole batch once through Callback. execute queues one GET per identifier. Each success
 * handler parses the reply with Device.fromJsonObject, files the identifier under valid or invalid
 * devices and counts it in processed. The handler that brings the count up to the list size calls
 * onDownloadComplete.
 */
package cz.norberio.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import cz.norberio.models.Device;
import cz.norberio.models.DeviceIdentifier;

import java.util.ArrayList;
import java.util.List;

public class DeviceListDownloader
{

	/**
	 * Created lazily by getRequestQueue and also used by DeviceUtils, so all requests share its
	 * worker threads.
	 */
	private static RequestQueue sharedRequestQueue;

	private Context context;
	private Callback callback;
	/**
	 * Reset to zero by every execute call and read by all response handlers of that call.
	 */
	private int processed;

	public DeviceListDownloader(Context context, Callback callback)
	{
		this.context = context;
		this.callback = callback;
	}

	public void execute(List<DeviceIdentifier> deviceIdentifiers)
	{
		final List<Device> devices = new ArrayList<>();
		final List<DeviceIdentifier> invalidDevices = new ArrayList<>();

		JsonObjectRequest jsonRequest;
		RequestQueue requestQueue = getRequestQueue(context);

		processed = 0;

		for (DeviceIdentifier dId : deviceIdentifiers)
		{
			String url = dId.formDeviceUrl();

			jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
					response ->
					{
						Device responseDevice = Device.fromJsonObject(response);

						if (responseDevice != null)
						{
							responseDevice.setId(dId);
							devices.add(responseDevice);
						}
						else
						{
							invalidDevices.add(dId);
						}

						processed++;

						// Only the last arriving response gets past this check. A request that
						// fails goes to onError and does not add to processed.
						if(processed == deviceIdentifiers.size())
						{
							callback.onDownloadComplete(devices, invalidDevices);
						}
					},
					err -> callback.onError(err));

			requestQueue.add(jsonRequest);
		}
	}

	/**
	 * One queue for the whole app, so its worker threads are started once and not on every call.
	 */
	public static RequestQueue getRequestQueue(Context context)
	{
		if (sharedRequestQueue == null)
		{
			sharedRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return sharedRequestQueue;
	}

	public interface Callback
	{
		void onDownloadComplete(List<Device> devices, List<DeviceIdentifier> invalidDevices);
		void onError(VolleyError error);
	}

}
