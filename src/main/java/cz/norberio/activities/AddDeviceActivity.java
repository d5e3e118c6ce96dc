package cz.norberio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import cz.norberio.R;
import cz.norberio.fragments.AddDeviceFragment;
import cz.norberio.models.DeviceIdentifier;
import cz.norberio.utils.DeviceUtils;

public class AddDeviceActivity extends AppCompatActivity
        implements DeviceUtils.DeviceExistenceCallback {

    /**
     * The result carries the identifier's parts, read back with DeviceIdentifier's
     * (id, key, domain name) constructor.
     */
    public static final String EXTRA_DEVICE_ID = "cz.norberio.extra.DEVICE_ID";
    public static final String EXTRA_DEVICE_KEY = "cz.norberio.extra.DEVICE_KEY";
    public static final String EXTRA_DEVICE_DOMAIN = "cz.norberio.extra.DEVICE_DOMAIN";

    private AddDeviceFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            fragment = new AddDeviceFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, AddDeviceFragment.TAG)
                    .commit();
        } else {
            fragment = (AddDeviceFragment) getSupportFragmentManager()
                    .findFragmentByTag(AddDeviceFragment.TAG);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_confirm) {
            confirm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the typed id and key, then asks the server whether the device exists; the answer
     * comes back through onDeviceExists or onError.
     */
    private void confirm() {
        String id = fragment.getDeviceId();
        String key = fragment.getDeviceKey();

        String error = DeviceUtils.checkDeviceIdAndKey(this, id, key);
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        fragment.setLoading(true);
        DeviceUtils.checkDeviceExistence(this,
                new DeviceIdentifier(id, key, fragment.getDeviceDomain()), this);
    }

    @Override
    public void onDeviceExists(DeviceIdentifier dId) {
        Intent result = new Intent();
        result.putExtra(EXTRA_DEVICE_ID, dId.getId());
        result.putExtra(EXTRA_DEVICE_KEY, dId.getKey());
        result.putExtra(EXTRA_DEVICE_DOMAIN, dId.getDomain().name());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onError(VolleyError error) {
        fragment.setLoading(false);

        int errMsgId = (error instanceof NoConnectionError)
                ? R.string.error_no_connection
                : R.string.error_device_not_found;
        Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
    }
}
