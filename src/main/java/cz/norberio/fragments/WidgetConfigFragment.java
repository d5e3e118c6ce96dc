/*
 * Lets the user pick which saved device a home-screen widget shows. All saved devices are
 * downloaded when the view is created and their titles are listed. A tap stores the chosen
 * identifier under the widget id taken from the launching intent, redraws that widget and returns
 * RESULT_OK with the id. The devices field is set only in onDownloadComplete, and list positions
 * match it because the titles array is built from it in the same order. An empty saved list, a
 * missing widget id or a download error finishes the activity.
 */
package cz.norberio.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import cz.norberio.R;
import cz.norberio.models.Device;
import cz.norberio.models.DeviceIdentifier;
import cz.norberio.network.DeviceListDownloader;
import cz.norberio.utils.DeviceListUtils;
import cz.norberio.widgets.WidgetProvider;

import java.util.Collections;
import java.util.List;

public class WidgetConfigFragment extends ListFragment
        implements DeviceListDownloader.Callback {

    public static final String TAG = "WidgetConfigFragment";

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Null until the download completes; afterwards it holds the devices in the same order as the
     * titles shown.
     */
    private List<Device> devices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<DeviceIdentifier> deviceIdentifiers = DeviceListUtils.getDeviceIdentifiers(getActivity());

        if (deviceIdentifiers.size() == 0) {
            Toast.makeText(getActivity(), R.string.msg_device_list_empty, Toast.LENGTH_SHORT).show();
            // finish() only asks the activity to close; execution continues with the lines below.
            getActivity().finish();
        }

        // The result arrives later through onDownloadComplete or onError.
        new DeviceListDownloader(getActivity(), this).execute(deviceIdentifiers);
        Bundle extras = getActivity().getIntent().getExtras();

        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            getActivity().finish();
        }

        // ListFragment supplies its own list view, which shows a progress indicator until
        // setListAdapter is called.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDownloadComplete(List<Device> downloadedDevices,
                                   List<DeviceIdentifier> notFoundIdentifiers) {
        // Keeps the downloaded list itself, sorted in place, for lookups in onListItemClick.
        this.devices = downloadedDevices;
        // Case-sensitive descending order by title, so "b" comes before "a", and "a" before "B".
        Collections.sort(devices, (d1, d2) -> d2.getTitle().compareTo(d1.getTitle()));

        final String[] values = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            values[i] = devices.get(i).getTitle();
        }

        FragmentActivity fragmentActivity = getActivity();

        // The callback can arrive after the activity is gone; in that case no adapter is set.
        if (fragmentActivity != null) {
            setListAdapter(new ArrayAdapter<>(fragmentActivity,
                    android.R.layout.simple_list_item_1, values));
        }
    }

    @Override
    public void onError(VolleyError error) {
        int errMsgId = (error instanceof NoConnectionError)
                ? R.string.error_no_connection
                : R.string.error_download;

        FragmentActivity fragmentActivity = getActivity();

        // As in onDownloadComplete, the activity can already be gone.
        if (fragmentActivity != null) {
            Toast.makeText(fragmentActivity, errMsgId, Toast.LENGTH_SHORT).show();
            fragmentActivity.finish();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the sorted devices list, which matches the titles array built from it.
        DeviceIdentifier deviceId = devices.get(position).getId();
        // Stores the chosen identifier under this widget id before the widget is drawn.
        WidgetProvider.saveWidgetPref(getActivity(), appWidgetId, deviceId);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());

        // It is the responsibility of the configuration activity to update the app widget
        WidgetProvider.updateAppWidget(getActivity(), appWidgetManager, appWidgetId, deviceId);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // Returning RESULT_OK with the same widget id tells the host that configuration succeeded.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        getActivity().setResult(Activity.RESULT_OK, resultValue);
        getActivity().finish();
    }

}
