package cz.norberio;

import static cz.norberio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;

import cz.norberio.activities.MainActivity;
import cz.norberio.fragments.DeviceListFragment;
import cz.norberio.models.Device;
import cz.norberio.utils.DeviceListUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    private static String row(RecyclerView rv, int position, int viewId) {
        return text(rv.getChildAt(position), viewId);
    }

    @Test
    public void storedDevicesAreShownSortedByTitle() throws Exception {
        store(GARDEN, CELLAR);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView rv = activity.findViewById(R.id.rv_device_list);
        waitFor(() -> rv.getChildCount() == 2);

        assertEquals("cellar", row(rv, 0, R.id.tv_device_title));
        assertEquals("9.1 °C", row(rv, 0, R.id.tv_device_values));
        assertEquals("Garden", row(rv, 1, R.id.tv_device_title));
        assertEquals("Behind the house", row(rv, 1, R.id.tv_device_location));
        assertEquals("3.4 °C\n88.0 %\n1021.3 hPa", row(rv, 1, R.id.tv_device_values));
        assertTrue(row(rv, 1, R.id.tv_device_time).endsWith("(06:30:00)"));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.srl_device_list)).isRefreshing());
    }

    @Test
    public void deviceFromJson() throws Exception {
        JSONObject json = new JSONObject("{\"teplota\": 20.5, \"vlhkost\": null, \"vlhkost_jednotka\": \"%\","
                + " \"tlak\": 1000, \"tlak_jednotka\": \"mbar\", \"nadpis\": \"A\", \"umisteni\": \"B\","
                + " \"token\": \"t\", \"domena\": \"tmep.eu\", \"cas\": \"2026-12-12 06:30:00\"}");
        Device device = Device.fromJsonObject(json);
        assertEquals(Arrays.asList(20.5, 1000.0), device.getValues());
        assertEquals(Arrays.asList("°C", "mbar"), device.getUnits());
        assertEquals("https://tmep.eu?token=t", device.getDeviceDetailUrl().toString());

        json.put("cas", "yesterday");
        assertNull(Device.fromJsonObject(json));
        json.put("cas", "2026-12-12 06:30:00");
        json.remove("nadpis");
        assertNull(Device.fromJsonObject(json));
    }

    @Test
    public void unknownDeviceIsReportedAndCanBeDeleted() throws Exception {
        store(GARDEN, UNKNOWN);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> snackbarText(activity) != null);

        assertEquals(activity.getString(R.string.error_following_devices_not_found) + " 9999",
                snackbarText(activity));
        lastWithId(activity.getWindow().getDecorView(),
                com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Arrays.asList(GARDEN), DeviceListUtils.getDeviceIdentifiers(activity));
    }

    @Test
    public void errorsAndEmptyListShowTheirMessages() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.msg_device_list_empty), snackbarText(activity));

        DeviceListFragment fragment = (DeviceListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DeviceListFragment.TAG);
        fragment.onError(new NoConnectionError());
        assertEquals(activity.getString(R.string.error_no_connection), snackbarText(activity));
        fragment.onError(new ServerError());
        assertEquals(activity.getString(R.string.error_download), snackbarText(activity));

        // A download that ends after the screen has closed is dropped without a message.
        screen.destroy();
        fragment.onDownloadComplete(new ArrayList<>(), Arrays.asList(UNKNOWN));
    }
}
