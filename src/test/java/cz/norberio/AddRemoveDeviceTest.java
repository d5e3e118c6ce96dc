package cz.norberio;

import static cz.norberio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.leinardi.android.speeddial.FabWithLabelView;

import cz.norberio.activities.AddDeviceActivity;
import cz.norberio.activities.MainActivity;
import cz.norberio.fragments.DeviceListFragment;
import cz.norberio.utils.DeviceListUtils;
import cz.norberio.utils.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddRemoveDeviceTest {

    private MainActivity main;
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        startServer();
        store(GARDEN);
        main = Robolectric.setupActivity(MainActivity.class);
        rv = main.findViewById(R.id.rv_device_list);
        waitFor(() -> rv.getChildCount() == 1);
    }

    private ShadowActivity.IntentForResult chooseAction(int actionId) {
        ((FabWithLabelView) main.findViewById(actionId)).getFab().performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private void type(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    @Test
    public void addByIdAndKey() throws Exception {
        ShadowActivity.IntentForResult started = chooseAction(R.id.sd_action_manually_add_device);
        assertEquals(DeviceListFragment.REQUEST_CODE_ADD_NEW_DEVICE, started.requestCode);
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, started.intent)
                .setup().get();

        type(add, R.id.et_device_id, "1002");
        shadowOf(add).clickMenuItem(R.id.action_confirm);
        assertEquals("Export key is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        type(add, R.id.et_device_key, "cellar2");
        shadowOf(add).clickMenuItem(R.id.action_confirm);
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        waitFor(() -> rv.getChildCount() == 2);
        assertEquals(Arrays.asList(GARDEN, CELLAR), DeviceListUtils.getDeviceIdentifiers(main));
        assertEquals(main.getString(R.string.msg_device_added), snackbarText(main));
    }

    @Test
    public void unknownDeviceIsNotAdded() throws Exception {
        AddDeviceActivity add = Robolectric.setupActivity(AddDeviceActivity.class);
        type(add, R.id.et_device_id, "1002");
        type(add, R.id.et_device_key, "wrongkey");
        shadowOf(add).clickMenuItem(R.id.action_confirm);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(add.getString(R.string.error_device_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertTrue(add.findViewById(R.id.et_device_id).isEnabled());
    }

    @Test
    public void addByQrCode() throws Exception {
        ShadowActivity.IntentForResult scan = chooseAction(R.id.sd_action_scan_device_qr);
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", ATTIC.formDeviceUrl()));
        waitFor(() -> rv.getChildCount() == 2);
        assertEquals(Arrays.asList(GARDEN, ATTIC), DeviceListUtils.getDeviceIdentifiers(main));

        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", ATTIC.formDeviceUrl()));
        assertEquals(main.getString(R.string.msg_device_already_added), snackbarText(main));

        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(Arrays.asList(GARDEN, ATTIC), DeviceListUtils.getDeviceIdentifiers(main));
    }

    @Test
    public void qrCodeThatIsNotADeviceAddress() {
        Intent scan = chooseAction(R.id.sd_action_scan_device_qr).intent;
        for (String code : new String[] {"hello", "mailto:a@norberio.cz",
                "https://example.com/vystup-json-android.php?id=1&export_key=a",
                "http://tmep.eu/vystup-json-android.php?id=1&export_key=a",
                "https://tmep.eu/index.php?id=1&export_key=a", "https://tmep.eu/vystup-json-android.php?id=1"}) {
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", code));
            assertEquals(code, Arrays.asList(GARDEN), DeviceListUtils.getDeviceIdentifiers(main));
        }
        assertEquals(main.getString(R.string.error_invalid_qr_code), snackbarText(main));
    }

    private AlertDialog swipeFirstRow() {
        DeviceListFragment fragment = (DeviceListFragment) main.getSupportFragmentManager()
                .findFragmentByTag(DeviceListFragment.TAG);
        fragment.onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void removeBySwipingLeft() {
        AlertDialog dialog = swipeFirstRow();
        assertEquals("Garden (Behind the house)",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(GARDEN), DeviceListUtils.getDeviceIdentifiers(main));
        assertEquals(1, rv.getAdapter().getItemCount());

        // Back or an outside tap answers neither way: the hidden row is redrawn as for "no".
        boolean[] redrawn = {false};
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        swipeFirstRow().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(redrawn[0]);

        swipeFirstRow().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DeviceListUtils.getDeviceIdentifiers(main).isEmpty());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void idAndKeyRules() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Device id is empty", DeviceUtils.checkDeviceIdAndKey(context, "", "abc"));
        assertEquals("Device id contains illegal characters",
                DeviceUtils.checkDeviceIdAndKey(context, "12a", "abc"));
        assertEquals("Export key is empty", DeviceUtils.checkDeviceIdAndKey(context, "12", ""));
        assertEquals("Export key contains illegal characters",
                DeviceUtils.checkDeviceIdAndKey(context, "12", "ab-c"));
        assertNull(DeviceUtils.checkDeviceIdAndKey(context, "12", "aB3"));
    }
}
