/*
 * Checks a device ID and key entered by the user in two ways: their format locally, then whether
 * the device's URL answers with at least one measured value. The format check returns a message
 * and the network check reports through DeviceExistenceCallback. The network check uses the same
 * shared Volley queue as DeviceListDownloader.
 */
package cz.norberio.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import cz.norberio.R;
import cz.norberio.models.Device;
import cz.norberio.models.DeviceIdentifier;
import cz.norberio.network.DeviceListDownloader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils
{

    /**
     * Returns null when both inputs are well formed, otherwise a localized error naming the field.
     * The first failing rule wins, in this order: empty ID, non-digit in ID, empty key,
     * non-alphanumeric key. For example, ID "12a" gives the illegal-characters message for the ID
     * whatever the key is.
     */
    public static String checkDeviceIdAndKey(Context context, String id, String key)
    {
        String hintDeviceId = context.getString(R.string.hint_device_id);
        String hintKey = context.getString(R.string.hint_device_key);
		Matcher m;

        // zkontroluji se tvary id a klice
        if (id.length() == 0)
            return context.getString(R.string.error_empty_input, hintDeviceId);

        m = Pattern.compile("[^0-9]").matcher(id);
        if (m.find()) return context.getString(R.string.error_illegal_characters, hintDeviceId);

        if (key.length() == 0)
            return context.getString(R.string.error_empty_input, hintKey);

        // Only ASCII letters and digits pass; one other character anywhere is enough for find to
        // succeed.
        m = Pattern.compile("[^0-9a-zA-Z]").matcher(key);
        if (m.find()) return context.getString(R.string.error_illegal_characters, hintKey);

        // id a klic jsou v poradku
        return null;
    }

    public static void checkDeviceExistence(Context context, DeviceIdentifier dId, DeviceExistenceCallback callback)
    {
        JsonObjectRequest jsonRequest;
        RequestQueue requestQueue = DeviceListDownloader.getRequestQueue(context);

        String url = dId.formDeviceUrl();

        jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                response ->
                {
                    // check JSON
                    boolean valueIncluded = false;

                    // These are the same keys Device.fromJsonObject reads values from; a key that
                    // is absent or JSON null counts as missing.
                    for (String k : Device.JSON_KEYS_VALUES)
                    {
                        if (!response.isNull(k)) valueIncluded = true;
                    }

                    if (!valueIncluded)
                    {
                        // A reply without any value is reported as an error, using a VolleyError
                        // that carries no network response.
                        callback.onError(new VolleyError());
                    }
                    else
                    {
                        callback.onDeviceExists(dId);
                    }
                },
                err -> callback.onError(err));

        requestQueue.add(jsonRequest);
    }

    public interface DeviceExistenceCallback
    {
        void onDeviceExists(DeviceIdentifier dId);
        void onError(VolleyError error);
    }
}
