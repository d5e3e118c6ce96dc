package cz.norberio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.norberio.models.DeviceIdentifier;
import cz.norberio.utils.DeviceListUtils;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.DeviceServer;

/**
 * What the tests share: the device server's stand-in with the sample devices, stored identifiers
 * and a main looper run until Volley's answers have arrived.
 */
public final class TestSupport {

    public static final DeviceIdentifier GARDEN =
            new DeviceIdentifier("1001", "garden1", DeviceIdentifier.Domain.CZ);
    public static final DeviceIdentifier CELLAR =
            new DeviceIdentifier("1002", "cellar2", DeviceIdentifier.Domain.CZ);
    public static final DeviceIdentifier ATTIC =
            new DeviceIdentifier("2001", "attic3", DeviceIdentifier.Domain.EU);
    public static final DeviceIdentifier UNKNOWN =
            new DeviceIdentifier("9999", "nokey", DeviceIdentifier.Domain.DATLOG_CZ);

    private TestSupport() {
    }

    public static void startServer() throws Exception {
        DeviceServer.start();
    }

    public static void store(DeviceIdentifier... ids) {
        DeviceListUtils.saveDeviceIdentifiers(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(ids)));
    }

    /** Runs the main looper, where Volley answers, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The text of the TextView with that id inside the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar shown last, or null. */
    public static String snackbarText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = lastWithId(activity.getWindow().getDecorView(),
                com.google.android.material.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    public static View lastWithId(View view, int id) {
        View found = view.getId() == id ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = lastWithId(((ViewGroup) view).getChildAt(i), id);
                found = child != null ? child : found;
            }
        }
        return found;
    }
}
