package cz.norberio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.norberio.activities.MainActivity;
import cz.norberio.models.DeviceIdentifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start: stores the identifiers given as -Ddevices=domain:id:key,... (as a user who
 * had added them), launches MainActivity with the stand-in serving stubs/devices.json, prints the
 * rows of the list and the message shown, and writes a picture of the screen to target/screen.png.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        TestSupport.startServer();

        List<DeviceIdentifier> ids = new ArrayList<>();
        for (String device : System.getProperty("devices", "").split(",")) {
            if (device.isEmpty()) continue;
            String[] parts = device.split(":");
            for (DeviceIdentifier.Domain domain : DeviceIdentifier.Domain.values()) {
                if (domain.getDomainString().equals(parts[0])) {
                    ids.add(new DeviceIdentifier(parts[1], parts[2], domain));
                }
            }
        }
        if (!ids.isEmpty()) {
            TestSupport.store(ids.toArray(new DeviceIdentifier[0]));
        }

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.srl_device_list);
        // The refresh indicator stops when every device has answered; snackbarText then runs the
        // looper so that any message the answers brought is shown.
        TestSupport.waitFor(() -> !refresh.isRefreshing());

        RecyclerView rv = activity.findViewById(R.id.rv_device_list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            System.out.println("| " + String.join(" | ",
                    TestSupport.text(row, R.id.tv_device_title), TestSupport.text(row, R.id.tv_device_location),
                    TestSupport.text(row, R.id.tv_device_values).replace('\n', ' '), TestSupport.text(row, R.id.tv_device_time)));
        }
        System.out.println("message: " + TestSupport.snackbarText(activity));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }
}
