/*
 * Keeps home-screen widgets showing the latest readings of a device. Each widget's chosen device
 * is stored as Gson JSON in private SharedPreferences under a key prefix plus the widget id. A
 * repeating alarm broadcasts ACTION_UPDATE, which onReceive turns into onUpdate over every widget
 * id. Each update loads the stored identifier, fetches the device JSON through the shared Volley
 * queue and swaps in a single-value, multi-value or error layout. onEnabled starts the alarm,
 * onDisabled cancels it, and onDeleted removes the stored configuration.
 */
package cz.norberio.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.norberio.R;
import cz.norberio.activities.MainActivity;
import cz.norberio.models.Device;
import cz.norberio.models.DeviceIdentifier;
import cz.norberio.network.DeviceListDownloader;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider {
	
	/**
	 * The alarm intent built in getAlarmIntent carries this action, and onReceive matches it, so
	 * both sides must use the same string.
	 */
	public static final String ACTION_UPDATE =
			"cz.norberio.widget.action.UPDATE";
	
	@Override
	public void onEnabled(Context context) {
		WidgetProvider.scheduleUpdate(context);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, widgetId,
					loadWidgetPref(context, widgetId));
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The alarm broadcasts are handled here; any other intent goes to the superclass, which
		// dispatches to onEnabled, onUpdate, onDeleted and onDisabled.
		if (intent.getAction().equals(ACTION_UPDATE)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName componentName = new ComponentName(context, WidgetProvider.class);
			// The alarm intent carries no widget ids, so the current ids are looked up before
			// refreshing all of them.
			onUpdate(context, appWidgetManager, appWidgetManager
					.getAppWidgetIds(componentName));
		}
		else
			super.onReceive(context, intent);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds)
			deleteWidgetPref(context, widgetId);
	}
	
	@Override
	public void onDisabled(Context context) {
		WidgetProvider.clearUpdate(context);
	}
	
	/**
	 * Returns as soon as the request is queued; the views are replaced later in the response
	 * callback. A null identifier means the widget has no saved configuration, so nothing is drawn
	 * and no request is made.
	 */
	public static void updateAppWidget(Context context, final AppWidgetManager appWidgetManager,
	                                    final int appWidgetId, final DeviceIdentifier widgetData) {
		if (widgetData == null)
			return;
		RequestQueue queue = DeviceListDownloader.getRequestQueue(context);
		String url = widgetData.formDeviceUrl();
		// Request a JSON object response from the provided URL.
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				response -> {
					Device device = Device.fromJsonObject(response);
					// An unparseable response still gets a layout that opens MainActivity on tap,
					// so the user is not left with a dead widget.
					if (device == null) {
						RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_error);
						views.setOnClickPendingIntent(R.id.rl_widget_layout, getMainActivityPendingIntent(context));
						appWidgetManager.updateAppWidget(appWidgetId, views);
						return;
					}
					List<Double> values = device.getValues();
					List<String> units = device.getUnits();
					RemoteViews views;
					// Only exactly one value uses the single layout; zero values fall to the
					// multi-value layout with an empty list. Units are read at the same index as
					// values, so the unit list must be at least as long as the value list.
					if (values.size() == 1) {
						views = new RemoteViews(context.getPackageName(), R.layout.widget_device_single_value);
						fillDeviceInfo(context, views, device);
						// For example, 21.46 with unit "°C" shows as "21.5 °C", and in locales
						// with a decimal comma it shows as "21,5 °C".
						views.setTextViewText(R.id.tv_widget_device_value,
								String.format(Locale.getDefault(), "%.1f %s", values.get(0), units.get(0)));
					} else {
						views = new RemoteViews(context.getPackageName(), R.layout.widget_device_multiple_values);
						fillDeviceInfo(context, views, device);
						// Clears whatever the layout itself puts in the container, so only the
						// rows added below are shown.
						views.removeAllViews(R.id.ll_widget_device_values);
						for (int i = 0; i < values.size(); i++) {
							RemoteViews valueRemoteView = new RemoteViews(
									context.getPackageName(), R.layout.widget_device_multiple_values_textview);
							valueRemoteView.setTextViewText(R.id.tv_widget_device_value,
									String.format(Locale.getDefault(), "%.1f %s", values.get(i), units.get(i)));
							views.addView(R.id.ll_widget_device_values, valueRemoteView);
						}
					}
					appWidgetManager.updateAppWidget(appWidgetId, views);
				},
				null);
		queue.add(jsonRequest);
	}
	
	private static void fillDeviceInfo(Context context, RemoteViews views, Device device) {
		views.setTextViewText(R.id.tv_widget_device_title, device.getTitle());
		views.setTextViewText(R.id.tv_widget_device_location, device.getLocation());
		// A timestamp of 14:05:09 on 3 March 2021 is shown as "14:05:09 (03.03.2021)".
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss (dd.MM.yyyy)", Locale.ENGLISH);
		views.setTextViewText(R.id.tv_widget_device_timestamp, sdf.format(device.getTimestamp()));
		// 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. A reading older than one day
		// is drawn in red; otherwise the layout's own colour is kept.
		if (System.currentTimeMillis() - device.getTimestamp().getTime() > 24 * 60 * 60 * 1000)
			views.setTextColor(R.id.tv_widget_device_timestamp,
					context.getResources().getColor(R.color.red_light));
		views.setOnClickPendingIntent(R.id.rl_widget_layout, getMainActivityPendingIntent(context));
	}
	
	private static PendingIntent getMainActivityPendingIntent(Context context) {
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		int pendingFlags = 0;
		// FLAG_IMMUTABLE is only added from API 23 onward.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
		// Request code 0 and an identical intent mean every widget gets the same PendingIntent to
		// MainActivity.
		return PendingIntent.getActivity(context,0,mainActivityIntent,pendingFlags);
	}
	
	public static DeviceIdentifier loadWidgetPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
		// Returns null when this widget id has never been saved or has been deleted.
		String serialized = prefs.getString(
				context.getString(R.string.key_shared_pref_widget_config_prefix) + appWidgetId, null);
		if (serialized == null)
			return null;
		Gson gson = new Gson();
		return gson.fromJson(serialized, new TypeToken<DeviceIdentifier>() {}.getType());
	}
	
	public static void saveWidgetPref(Context context, int appWidgetId,
	                                  DeviceIdentifier widgetData) {
		Gson gson = new Gson();
		String serialized = gson.toJson(widgetData);
		
		SharedPreferences.Editor editor = context.getSharedPreferences(
				context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE).edit();
		editor.putString(context.getString(R.string.key_shared_pref_widget_config_prefix) + appWidgetId,
				serialized);
		editor.apply();
	}
	
	public static void deleteWidgetPref(Context context, int appWidgetId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE).edit();
		editor.remove(context.getString(R.string.key_shared_pref_widget_config_prefix) + appWidgetId);
		editor.apply();
	}
	
	public static void scheduleUpdate(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName =
				new ComponentName(context, WidgetProvider.class);
		int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
		// With no widgets placed, no alarm is scheduled.
		if (widgetIds.length == 0)
			return;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String updatePeriodStr = preferences.getString(
				context.getString(R.string.key_pref_widget_update_period), null);
		long updatePeriod;
		// The period is in minutes and is stored as a string, with 30 as the default. For example,
		// "15" gives 60 * 1000 * 15 = 900,000 ms. The arithmetic is done in long because
		// updatePeriod is long.
		if (updatePeriodStr == null)
			updatePeriod = 30;
		else
			updatePeriod = Long.parseLong(updatePeriodStr);
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = getAlarmIntent(context);
		long period = 60 * 1000 * updatePeriod;
		// Cancel any existing timer for our update
		alarmManager.cancel(alarmIntent);
		// Start the timer with the selected period
		alarmManager.setInexactRepeating(AlarmManager.RTC,
				System.currentTimeMillis(), period, alarmIntent);
	}
	
	/**
	 * The class, action, request code and flags are the same on every call, which lets clearUpdate
	 * cancel the alarm that scheduleUpdate set.
	 */
	private static PendingIntent getAlarmIntent(Context context) {
		Intent alarmIntent = new Intent(context, WidgetProvider.class);
		alarmIntent.setAction(ACTION_UPDATE);
		int pendingFlags = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getBroadcast(context, 0, alarmIntent, pendingFlags);
	}
	
	public static void clearUpdate(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = getAlarmIntent(context);
		alarmManager.cancel(alarmIntent);
	}
}
