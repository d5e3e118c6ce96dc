package cz.norberio.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.norberio.R;
import cz.norberio.models.Device;
import cz.norberio.utils.DateUtils;

import java.util.List;
import java.util.Locale;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    private final Context context;
    private final List<Device> devices;

    /**
     * @param devices The list itself is shown, so the caller changes it and notifies the adapter.
     */
    public DeviceListAdapter(Context context, List<Device> devices) {
        this.context = context;
        this.devices = devices;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Device device = devices.get(position);

        holder.tvTitle.setText(device.getTitle());
        holder.tvLocation.setText(device.getLocation());

        // One line a value, written as the widget writes them.
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < device.getValues().size(); i++) {
            if (i > 0) values.append('\n');
            values.append(String.format(Locale.getDefault(), "%.1f %s",
                    device.getValues().get(i), device.getUnits().get(i)));
        }
        holder.tvValues.setText(values);

        holder.tvTime.setText(DateUtils.getTimeAgo(context, device.getTimestamp()));

        // A tap opens the device's detail page on its domain.
        holder.itemView.setOnClickListener(v -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(device.getDeviceDetailUrl().toString()))));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView tvTitle;
        final TextView tvLocation;
        final TextView tvValues;
        final TextView tvTime;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_device_title);
            tvLocation = itemView.findViewById(R.id.tv_device_location);
            tvValues = itemView.findViewById(R.id.tv_device_values);
            tvTime = itemView.findViewById(R.id.tv_device_time);
        }
    }
}
