/*
 * Runs a single channel call by hand, taking the method and its arguments from system properties.
 * It reports whichever outcome happens: a reply, a started screen, or neither. It starts no wallet
 * server and asserts nothing, so it only prints.
 */
package cn.drararix.lgt;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodCall;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Dart side's part: starts MainActivity, sends one call on its channel and prints the
 * reply, or the screen that the call opened.
 * mvn test -Dtest=ChannelExample -Dmethod=QRCoderScan [-Darguments='{"baseUrl":…}']
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    @Test
    public void sendOneCall() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> replies = new ArrayList<>();
        // Without -Darguments the arguments are null, which is also what MainActivityTest sends
        // with ImageToAlbum and RequestLocation.
        String method = System.getProperty("method", "QRCoderScan");
        activity.getFlutterEngine().getDartExecutor().invokeMethod(activity.getChannel(),
                new MethodCall(method, System.getProperty("arguments")), replies::add);
        // Runs up to 50 rounds of idling the main looper plus a 20 ms sleep, about a second in
        // all. Replies posted from other threads arrive only while the looper runs.
        for (int i = 0; i < 50 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // peek leaves the intent queued, and a started screen is reported only when no reply came.
        Intent opened = shadowOf(activity).peekNextStartedActivity();
        if (!replies.isEmpty()) {
            System.out.println(method + " replied: " + replies.get(0));
        } else if (opened != null) {
            System.out.println(method + " opened: " + opened);
        } else {
            System.out.println(method + ": no reply");
        }
    }
}
