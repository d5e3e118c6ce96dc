/*
 * Shows the saved devices as a title-sorted list with swipe-to-delete, and a speed-dial menu that
 * starts either a QR scan or a screen for typing an id and key. Saved identifiers are read through
 * DeviceListUtils into deviceIdentifiers, and populateList hands them to DeviceListDownloader. The
 * downloader answers through onDownloadComplete or onError, which refill the devices list behind
 * the adapter or show an error. Adding, removing and purging not-found entries all edit
 * deviceIdentifiers in place and write it back with saveDeviceIdentifiers. A single snackbar is
 * reused for status messages, and each refresh also broadcasts an update to the home-screen
 * widgets.
 */
package cz.norberio.fragments;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import cz.norberio.R;
import cz.norberio.activities.AddDeviceActivity;
import cz.norberio.adapters.DeviceListAdapter;
import cz.norberio.models.Device;
import cz.norberio.models.DeviceIdentifier;
import cz.norberio.network.DeviceListDownloader;
import cz.norberio.utils.DeviceListUtils;
import cz.norberio.views.DeleteAnimationItemDecoration;
import cz.norberio.views.DividerItemDecoration;
import cz.norberio.views.SwipeToDeleteCallback;
import cz.norberio.widgets.WidgetProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceListFragment extends Fragment implements
        SwipeToDeleteCallback.SwipeCallback, DeviceListDownloader.Callback {

    public static final String TAG = "DeviceListFragment";
    /**
     * Passed to the activity's startActivityForResult, so the result is delivered to the activity,
     * not to this fragment.
     */
    public static final int REQUEST_CODE_ADD_NEW_DEVICE = 66;

    /**
     * Backs the adapter; it is cleared and refilled in place, because DeviceListAdapter holds this
     * same list instance.
     */
    private final List<Device> devices = new ArrayList<>();
    /**
     * Assigned in onCreateView, then edited in place by addDevice, removeDevice and the
     * delete-not-found action before each save.
     */
    private List<DeviceIdentifier> deviceIdentifiers;
    private RecyclerView.Adapter adDeviceList;
    private RecyclerView rvDeviceList;
    private Snackbar snackbar;
    private SpeedDialView speedDial;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Case-insensitive title order, so "alpha" sorts before "Beta".
     */
    private static final Comparator<Device> deviceComparator =
            (d1, d2) -> d1.getTitle().compareToIgnoreCase(d2.getTitle());

    public DeviceListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedIS) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);

        speedDial = view.findViewById(R.id.speed_dial);
        rvDeviceList = view.findViewById(R.id.rv_device_list);
        swipeRefreshLayout = view.findViewById(R.id.srl_device_list);
        // A pull re-downloads every saved device.
        swipeRefreshLayout.setOnRefreshListener(this::populateList);

        // One snackbar shared by showSnackbar, which sets its text and duration before each show.
        snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);

        int accentColor = getResources().getColor(R.color.accent);
        int white = getResources().getColor(R.color.white);
        int colorBlack = getResources().getColor(R.color.black);

        speedDial.addActionItem(new SpeedDialActionItem.Builder(
                R.id.sd_action_manually_add_device,
                R.drawable.ic_action_edit_white_24dp)
                .setLabel(R.string.action_type_id_key)
                .setFabBackgroundColor(accentColor)
                .setFabImageTintColor(white)
                .setLabelBackgroundColor(colorBlack)
                .setLabelColor(white)
                .setTheme(R.style.SpeedDial_NoRipple)
                .create());

        speedDial.addActionItem(new SpeedDialActionItem.Builder(
                R.id.sd_action_scan_device_qr,
                R.drawable.ic_action_scan_qr_code_white_24dp)
                .setLabel(R.string.action_scan_qr_code)
                .setFabBackgroundColor(accentColor)
                .setFabImageTintColor(white)
                .setLabelBackgroundColor(colorBlack)
                .setLabelColor(white)
                .setTheme(R.style.SpeedDial_NoRipple)
                .create());

        speedDial.setOnActionSelectedListener(actionItem -> {

            if (actionItem.getId() == R.id.sd_action_scan_device_qr) {

                // The integrator is built on the activity, so the scan result arrives at the
                // activity, not here.
                IntentIntegrator integrator = new IntentIntegrator(getActivity());
                integrator.setOrientationLocked(true); // Disable screen rotation
                integrator.setPrompt("");
                integrator.initiateScan();

                speedDial.close();
                return true;
            }

            if (actionItem.getId() == R.id.sd_action_manually_add_device) {

                Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                getActivity().startActivityForResult(intent, REQUEST_CODE_ADD_NEW_DEVICE);

                speedDial.close();
                return true;
            }

            return false;
        });

        setUpRecyclerView();

        // Read once per view creation; later changes go through this list and are saved back from
        // it.
        deviceIdentifiers = DeviceListUtils.getDeviceIdentifiers(getActivity());

        // With no saved identifiers no download runs, and the empty-list message stays until
        // dismissed.
        if (deviceIdentifiers.size() > 0) {
            populateList();
        } else {
            showSnackbar(R.string.msg_device_list_empty, Snackbar.LENGTH_INDEFINITE);
        }

        return view;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Ask for confirmation before removing the swiped device
        int position = viewHolder.getAdapterPosition();

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.title_device_removal_confirmation));

        final Device device = devices.get(position);
        alertDialog.setMessage(device.getTitle() + " (" + device.getLocation() + ")");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                (dialog, which) -> removeDevice(position));

        // Rebinding all rows redraws the swiped row in place, so the device stays in the list.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                (dialog, which) -> adDeviceList.notifyDataSetChanged());

        // Back or a tap outside the dialog keeps the device, as "no" does.
        alertDialog.setOnCancelListener(dialog -> adDeviceList.notifyDataSetChanged());

        alertDialog.show();
    }

    /**
     * We have list of devices downloaded, add them to local list and let adapter know.
     *
     * @param downloadedDevices List of non-null downloaded devices.
     * @param notFoundDevices   List of not found devices.
     */
    @Override
    public void onDownloadComplete(List<Device> downloadedDevices,
                                   List<DeviceIdentifier> notFoundDevices) {

        swipeRefreshLayout.setRefreshing(false);
        // The list is replaced, not merged, so a device missing from this download also disappears
        // from view.
        devices.clear();
        devices.addAll(downloadedDevices);
        // Sorted before the notify call so the adapter binds the rows in title order.
        Collections.sort(devices, deviceComparator);
        adDeviceList.notifyDataSetChanged();

        // A detached fragment has no context for the message.
        if (notFoundDevices.size() > 0 && isAdded()) {
            StringBuilder msg = new StringBuilder(
                    getString(R.string.error_following_devices_not_found));
            msg.append(" ");

            for (DeviceIdentifier deviceId : notFoundDevices) {
                msg.append(deviceId.getId()).append(", ");
            }

            // Drops the trailing ", " the loop leaves after the last id; ids A and B give "... A,
            // B".
            msg.delete(msg.length() - 2, msg.length());

            View view = getView();

            if (view != null) {

                Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
                        .setAction(R.string.action_delete, (v) -> {
                            // removeAll relies on DeviceIdentifier equality to drop every
                            // not-found identifier from the saved list.
                            deviceIdentifiers.removeAll(notFoundDevices);
                            DeviceListUtils.saveDeviceIdentifiers(getActivity(), deviceIdentifiers);

                            Snackbar.make(v, R.string.msg_devices_deleted, Snackbar.LENGTH_LONG)
                                    .show();
                        })
                        .show();
            }
        }
    }

    @Override
    public void onError(VolleyError error) {
        // A missing connection gets its own message; any other Volley error gets the generic
        // download message.
        int errMsgId = (error instanceof NoConnectionError)
                ? R.string.error_no_connection
                : R.string.error_download;

        swipeRefreshLayout.setRefreshing(false);

        // Indefinite, so the error stays until the next populateList dismisses it.
        showSnackbar(errMsgId, Snackbar.LENGTH_INDEFINITE);
    }

    /**
     * Initializes RecyclerView as well as dependencies (adapter, layout manager, etc.)
     */
    private void setUpRecyclerView() {
        // Set adapter and layout manager
        adDeviceList = new DeviceListAdapter(getActivity(), devices);
        // The adapter shares the devices list, so later edits only need a notify call.
        rvDeviceList.setAdapter(adDeviceList);
        rvDeviceList.setLayoutManager(new LinearLayoutManager(getActivity()));

        RecyclerView.ItemDecoration itemDecoration =
                new DividerItemDecoration(getActivity(), R.drawable.divider);

        rvDeviceList.addItemDecoration(itemDecoration);
        rvDeviceList.addItemDecoration(new DeleteAnimationItemDecoration());

        rvDeviceList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                // The cast holds because a LinearLayoutManager is installed just above.
                LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();

                // The speed dial hides once the first row is no longer fully visible, and shows
                // again at the top or when the list is empty.
                if (llm.getItemCount() > 0
                        && llm.findFirstCompletelyVisibleItemPosition() != 0) {
                    speedDial.hide();
                } else {
                    speedDial.show();
                }
            }
        });

        // Set up swipe to delete (not setting drag and move drags)
        SwipeToDeleteCallback swipeToDeleteCallback =
                new SwipeToDeleteCallback(0, ItemTouchHelper.LEFT, getActivity(), this);

        // Drag directions are 0 and the only swipe direction is LEFT; this fragment is passed in
        // as the swipe callback.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(rvDeviceList);
    }

    /**
     * The same snackbar is reused, so a new message replaces the one shown.
     */
    public void showSnackbar(int resId, int duration) {
        snackbar.setDuration(duration);
        snackbar.setText(resId);
        snackbar.show();
    }

    /**
     *
     * @param newDevice Device identifier of the new device. Not null.
     */
    public void addDevice(DeviceIdentifier newDevice) {

        // A duplicate, by DeviceIdentifier equality, changes nothing and is not saved.
        if (deviceIdentifiers.contains(newDevice)) {
            showSnackbar(R.string.msg_device_already_added, Snackbar.LENGTH_LONG);
            return;
        }

        deviceIdentifiers.add(newDevice);

        // Saved before populateList, so storage and the download use the same list.
        DeviceListUtils.saveDeviceIdentifiers(getActivity(), deviceIdentifiers);

        populateList();

        showSnackbar(R.string.msg_device_added, Snackbar.LENGTH_LONG);
    }

    /**
     * @return true if device has been removed, false otherwise.
     */
    private boolean removeDevice(int position) {
        // The row's identifier is found through devices, so devices must stay in the same order as
        // the adapter's rows.
        DeviceIdentifier deviceId = devices.get(position).getId();

        // If the identifier is not in the saved list, the row is kept as well and false is
        // returned.
        if (!deviceIdentifiers.remove(deviceId)) {
            return false;
        }

        devices.remove(position);
        adDeviceList.notifyItemRemoved(position);

        // Removing the last device brings back the empty-list message.
        if (devices.size() <= 0) {
            showSnackbar(R.string.msg_device_list_empty, Snackbar.LENGTH_INDEFINITE);
        }

        DeviceListUtils.saveDeviceIdentifiers(getActivity(), deviceIdentifiers);

        return true;
    }

    /**
     * Downloads devices, adds them to adapter, etc.
     */
    public void populateList() {
        // Without identifiers there is nothing to download, and the indicator that a pull
        // started is stopped.
        if (deviceIdentifiers.size() == 0) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // The download runs asynchronously; its result lands in onDownloadComplete or onError,
        // which clear the refresh indicator set below.
        new DeviceListDownloader(getActivity(), this).execute(deviceIdentifiers);

        // Clears an earlier empty-list or error message, including indefinite ones.
        if (snackbar.isShown()) {
            snackbar.dismiss();
        }

        swipeRefreshLayout.setRefreshing(true);

        // Update widget after devices are added
        AppWidgetManager mgr = AppWidgetManager.getInstance(getActivity());
        // Collects the ids of all placed widgets of this provider so the broadcast covers each of
        // them.
        int[] widgetIds = mgr.getAppWidgetIds(new ComponentName(getActivity(), WidgetProvider.class));
        Intent refreshIntent = new Intent(getActivity(), WidgetProvider.class);
        refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        // The broadcast is sent as soon as the download starts, not when it finishes.
        getActivity().sendBroadcast(refreshIntent);
    }
}
