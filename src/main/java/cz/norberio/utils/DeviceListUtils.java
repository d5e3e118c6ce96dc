/*
 * Keeps the user's list of device identifiers as one Gson JSON string in the app's private shared
 * preferences. Both methods use the same file and key, so what saveDeviceIdentifiers writes is
 * what getDeviceIdentifiers returns.
 */
package cz.norberio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.norberio.R;
import cz.norberio.models.DeviceIdentifier;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DeviceListUtils
{

	public static List<DeviceIdentifier> getDeviceIdentifiers(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
		String deviceListJson = preferences.getString(context.getString(R.string.key_shared_pref_device_list), null);

		// When nothing has been saved yet the key is absent, and an empty list is returned.
		if (deviceListJson != null)
		{
			Gson gson = new Gson();
			// The TypeToken keeps the element type that erasure would drop, so Gson builds
			// DeviceIdentifier objects rather than maps.
			Type type = new TypeToken<ArrayList<DeviceIdentifier>>() {}.getType();

			return gson.fromJson(deviceListJson, type);
		}
		else return new ArrayList<>();
	}

	public static void saveDeviceIdentifiers(Context context, List<DeviceIdentifier> deviceIdentifiers)
	{
		Gson gson = new Gson();
		String json = gson.toJson(deviceIdentifiers);

		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(context.getString(R.string.key_shared_pref_device_list), json);
		// apply writes to disk in the background, but the next read already sees the new value.
		editor.apply();
	}
}
