/*
 * Robolectric tests that drive the home-screen widget through its provider, its configuration
 * screen, its periodic alarm and the main device list, all against the stub HTTPS device server.
 * The widget manager and alarm manager shadows are shared fields built from the one application
 * context, so widget ids created through the shadow are the ones the provider redraws. Replies
 * arrive asynchronously, so each check polls with waitFor instead of asserting right after the
 * call. A test may point the server at its own data file through the stub.devices property, which
 * the server reads again on every request.
 */
package cz.norberio;

import static cz.norberio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkDispatcher;
import com.android.volley.NoConnectionError;

import cz.norberio.activities.MainActivity;
import cz.norberio.activities.WidgetConfigActivity;
import cz.norberio.fragments.DeviceListFragment;
import cz.norberio.fragments.WidgetConfigFragment;
import cz.norberio.models.DeviceIdentifier;
import cz.norberio.widgets.WidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The shadows wrap these same manager instances, so views the provider pushes through the real
     * manager can be read back through them.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() throws Exception {
        // Every test fetches readings over HTTPS, so the server must be up before any widget or
        // screen is created.
        startServer();
    }

    @After
    public void tearDown() {
        // Clearing the property sends later tests back to the default data file; since the server
        // rereads it per request, no restart is needed.
        System.clearProperty("stub.devices");
    }

    /**
     * Redraws one widget and returns its new view; it waits until the shadow holds a different
     * view object, because the draw lands only after the reading is fetched, so even a redraw with
     * the same layout counts.
     */
    private View drawn(int widgetId, DeviceIdentifier device) throws Exception {
        WidgetProvider.updateAppWidget(context, manager, widgetId, device);
        View before = widgets.getViewFor(widgetId);
        waitFor(() -> widgets.getViewFor(widgetId) != before);
        return widgets.getViewFor(widgetId);
    }

    @Test
    public void configureAWidget() throws Exception {
        store(GARDEN, CELLAR);
        // Starting on the error layout lets a later successful draw be told apart by the views it
        // adds.
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_error);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigActivity activity = Robolectric.buildActivity(WidgetConfigActivity.class, configure)
                .setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);

        // The list's first entry is the cellar device's title, so clicking position 0 chooses
        // CELLAR.
        assertEquals("cellar", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);

        assertEquals(CELLAR, WidgetProvider.loadWidgetPref(context, widgetId));
        // The launcher keeps a configured widget only if the activity returns RESULT_OK with the
        // widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        waitFor(() -> widgets.getViewFor(widgetId).findViewById(R.id.tv_widget_device_value) != null);
        assertEquals("9.1 °C", text(widgets.getViewFor(widgetId), R.id.tv_widget_device_value));
    }

    @Test
    public void layoutsAndStaleReadings() throws Exception {
        // A fixed locale keeps the digits of the written time plain ASCII whatever the JVM default
        // is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        File data = File.createTempFile("devices", ".json");
        // Garden was read one hour ago (3600_000 ms) with three values; cellar 25 hours ago (25 ×
        // 3600_000 = 90,000,000 ms, well within int) with only a temperature.
        Files.writeString(data.toPath(), "{\"norberio.cz\": {"
                + "\"1001\": {\"export_key\": \"garden1\", \"nadpis\": \"Garden\", \"umisteni\": \"Yard\", \"token\": \"t\","
                + " \"teplota\": 3.4, \"vlhkost\": 88, \"tlak\": 1021.3, \"cas\": \"" + format.format(new Date(now - 3600_000)) + "\"},"
                + "\"1002\": {\"export_key\": \"cellar2\", \"nadpis\": \"cellar\", \"umisteni\": \"Basement\", \"token\": \"t\","
                + " \"teplota\": 9.1, \"cas\": \"" + format.format(new Date(now - 25 * 3600_000)) + "\"}}}");
        System.setProperty("stub.devices", data.getPath());
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_error);

        View single = drawn(widgetId, CELLAR);
        assertEquals("cellar", text(single, R.id.tv_widget_device_title));
        // The 25-hour-old cellar reading draws its timestamp in red_light, while the one-hour-old
        // garden reading below does not.
        assertEquals(context.getColor(R.color.red_light),
                ((TextView) single.findViewById(R.id.tv_widget_device_timestamp)).getCurrentTextColor());

        View multiple = drawn(widgetId, GARDEN);
        ViewGroup values = multiple.findViewById(R.id.ll_widget_device_values);
        // Temperature, humidity and pressure give three children; index 1 is humidity 88, shown as
        // "88.0 %".
        assertEquals(3, values.getChildCount());
        assertEquals("88.0 %", ((TextView) values.getChildAt(1)).getText().toString());
        assertNotEquals(context.getColor(R.color.red_light),
                ((TextView) multiple.findViewById(R.id.tv_widget_device_timestamp)).getCurrentTextColor());

        // The server answers an unknown device with every key null, which the provider draws as
        // the error layout, with no title view.
        View error = drawn(widgetId, UNKNOWN);
        assertNotNull(error.findViewById(R.id.rl_widget_layout));
        assertNull(error.findViewById(R.id.tv_widget_device_title));
    }

    private void broadcast(String action, int widgetId) {
        // Both the single id and the id array are set, so whichever extra an action's handler
        // reads is there.
        context.sendBroadcast(new Intent(action).setClass(context, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // Broadcasts are delivered on the main looper, which must be idled before their effects
        // can be checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmRedrawsWidgetsAndDeletingDropsTheChoice() throws Exception {
        // The period is stored as a string of minutes; commit writes it synchronously, so the
        // provider sees it when the alarm is set.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_pref_widget_update_period), "15").commit();
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_error);
        WidgetProvider.saveWidgetPref(context, widgetId, ATTIC);

        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, widgetId);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 15 minutes is 15 × 60 × 1000 = 900,000 ms.
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());

        // Firing the alarm redraws every widget with a saved device, here ATTIC.
        alarms.fireAlarm(alarm);
        waitFor(() -> widgets.getViewFor(widgetId).findViewById(R.id.ll_widget_device_values) != null);
        assertEquals("Attic", text(widgets.getViewFor(widgetId), R.id.tv_widget_device_title));

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, widgetId);
        assertNull(WidgetProvider.loadWidgetPref(context, widgetId));
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, widgetId);
        // Disabling the last widget cancels the repeating alarm, leaving none scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void refreshingTheListRedrawsWidgets() throws Exception {
        store(GARDEN);
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_error);
        WidgetProvider.saveWidgetPref(context, widgetId, CELLAR);
        // Starting the main screen refreshes the list, which also redraws the widget saved for
        // CELLAR.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> widgets.getViewFor(widgetId).findViewById(R.id.tv_widget_device_value) != null);
        assertEquals("cellar", text(widgets.getViewFor(widgetId), R.id.tv_widget_device_title));

        // Another refresh of the list and the widget starts no more of Volley's worker threads.
        SwipeRefreshLayout list = main.findViewById(R.id.srl_device_list);
        // The first refresh must finish before counting, so that its threads are already in the
        // baseline.
        waitFor(() -> !list.isRefreshing());
        long threads = volleyThreads();
        // Resetting to the error layout makes the next redraw visible as the value view
        // reappearing.
        manager.updateAppWidget(widgetId, new RemoteViews(context.getPackageName(), R.layout.widget_error));
        ((DeviceListFragment) main.getSupportFragmentManager().findFragmentByTag(DeviceListFragment.TAG))
                .populateList();
        waitFor(() -> !list.isRefreshing()
                && widgets.getViewFor(widgetId).findViewById(R.id.tv_widget_device_value) != null);
        assertEquals(threads, volleyThreads());
    }

    private static long volleyThreads() {
        // Counts live threads that are Volley dispatchers; a fresh request queue would start more
        // of them.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void configScreenClosedEarlyIgnoresALateError() {
        // Without a configure intent there is no widget id, so the screen finishes at once.
        ActivityController<WidgetConfigActivity> screen =
                Robolectric.buildActivity(WidgetConfigActivity.class).setup();
        assertTrue(screen.get().isFinishing());
        WidgetConfigFragment fragment = (WidgetConfigFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag(WidgetConfigFragment.TAG);
        screen.destroy();
        // The error arrives after the screen is destroyed; the test passes as long as this call
        // does not throw.
        fragment.onError(new NoConnectionError());
    }
}
