/*
 * Shows a form for a device id, key and domain, and lets the hosting code read the inputs back and
 * lock the text fields while work runs. The domain spinner is filled from
 * DeviceIdentifier.Domain.values() in declaration order, and getDeviceDomain maps the selected
 * position back through the same array, so labels and constants line up only while both use that
 * order. The getters and setLoading use views bound in onCreateView, so they work only after the
 * view has been created.
 */
package cz.norberio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.norberio.R;
import cz.norberio.models.DeviceIdentifier;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceFragment extends Fragment {

    public static final String TAG = "AddDeviceFragment";

    private TextView etDeviceId;
    private TextView etDeviceKey;
    private Spinner spDeviceDomain;
    private ProgressBar progressBar;

    public AddDeviceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_device, container, false);

        etDeviceId = view.findViewById(R.id.et_device_id);
        etDeviceKey = view.findViewById(R.id.et_device_key);
        spDeviceDomain = view.findViewById(R.id.sp_device_domain);
        progressBar = view.findViewById(R.id.progress_add_device);

        ArrayAdapter<String> adapter;
        List<String> domainList = new ArrayList<>();

        // Labels are added in enum order, so spinner position i shows the label of
        // Domain.values()[i].
        for (DeviceIdentifier.Domain domain : DeviceIdentifier.Domain.values()) {
            domainList.add(domain.getDomainString());
        }

        adapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item, domainList);

        spDeviceDomain.setAdapter(adapter);

        return view;
    }

    public String getDeviceId() {
        return etDeviceId.getText().toString();
    }

    public String getDeviceKey() {
        return etDeviceKey.getText().toString();
    }

    public DeviceIdentifier.Domain getDeviceDomain() {
        int spIndex = spDeviceDomain.getSelectedItemPosition();

        // The position indexes the same values() array used to fill the spinner; for example,
        // position 2 returns the third declared constant.
        return DeviceIdentifier.Domain.values()[spIndex];
    }

    /**
     * Only the two text fields are toggled; the spinner keeps its enabled state.
     */
    public void setLoading(boolean loading) {
        etDeviceId.setEnabled(!loading);
        etDeviceKey.setEnabled(!loading);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
