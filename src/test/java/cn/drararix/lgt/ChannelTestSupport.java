/*
 * Shared base for the Robolectric tests. Before each test a WalletServer is started and
 * MainActivity is built through setup(); after each test the server is stopped. Tests send method
 * calls with call(), and every reply is collected in order in replies. open() moves to the screen
 * that a call started, and finish() returns that screen's result to MainActivity. await() keeps
 * the main looper running while HTTP answers arrive from other threads.
 */
package cn.drararix.lgt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.passguard.PassGuardEdit;
import io.flutter.plugin.common.MethodCall;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import walletserver.WalletServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Dart side: MainActivity started as Android starts it, calls sent on its channel, the
 * screens that they open run as Android runs them, and the wallet server stand-in on loopback.
 */
public abstract class ChannelTestSupport {
    /** The demo account of stubs/wallet-accounts.properties. */
    protected static final String TOKEN = "demo-token";
    /**
     * The payment password that the server accepts for TOKEN, as the right-password case of
     * PsdKeyboardDialogTest shows.
     */
    protected static final String PASSWORD = "135790";

    protected MainActivity main;
    /**
     * Filled by the reply callback of every call(), in arrival order. Tests assert on the whole
     * list, so an extra reply fails them.
     */
    protected final List<Object> replies = new ArrayList<>();
    protected WalletServer server;

    @Before
    public void startApp() throws Exception {
        // Port 0 is passed and the real port is read back through getPort in baseUrl, so each test
        // has its own server built from the accounts file.
        server = WalletServer.start(0, Paths.get("stubs/wallet-accounts.properties"));
        // setup() runs create, start, resume and visible, so the engine and the channel exist
        // before any call.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Runs after failing tests too, so no server outlives its test.
        server.stop();
    }

    protected String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** What the Flutter side sends as arguments: a JSON object as a string. */
    protected static String json(Object... keysAndValues) {
        // fastjson's ordered flag keeps insertion order, so the string lists keys as they were
        // passed. For example, json("a", 1, "b", "x") gives {"a":1,"b":"x"}.
        JSONObject object = new JSONObject(true);
        // Arguments come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object.toJSONString();
    }

    /** Asks the server directly, as the Flutter side does, and gives the top-level response. */
    protected JSONObject ask(String token, String pathAndQuery) throws IOException {
        // The path is relative to baseUrl, and the token goes out as bearer authorization.
        Request request = new Request.Builder().url(baseUrl() + pathAndQuery)
                .addHeader("Authorization", "Bearer " + token).build();
        // try-with-resources closes the response once its body has been read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Returns the whole envelope; callers dig into data themselves, as
            // assertCiphertextOfPassword does.
            return JSON.parseObject(response.body().string());
        }
    }

    /** A reply's randomKey and ciphertext, which only the server opens: to the demo password. */
    protected void assertCiphertextOfPassword(Object reply) throws IOException {
        JSONObject json = JSON.parseObject((String) reply);
        // The ciphertext is URL-encoded because characters such as + or / would otherwise change
        // meaning in a query string.
        JSONObject answer = ask(TOKEN, "api/wallet/validate_password?password="
                + URLEncoder.encode(json.getString("password"), "UTF-8") + "&randomKey=" + json.getString("randomKey"));
        // A data.code of 10000 is the server's answer that the opened password matched; any other
        // code fails. A missing data object throws instead.
        assertEquals("10000", answer.getJSONObject("data").getString("code"));
    }

    protected void call(String method, Object arguments) {
        // Goes straight into the engine's Dart executor on MainActivity's channel, so MainActivity
        // handles it as a call from Dart. Any reply is appended to replies.
        main.getFlutterEngine().getDartExecutor().invokeMethod(main.getChannel(),
                new MethodCall(method, arguments), replies::add);
    }

    /** Starts the screen that MainActivity asked for, as Android would. */
    protected <T extends Activity> T open(Class<T> screen) {
        // getNextStartedActivity consumes the intent, so two open() calls for one start fail. The
        // assertion message prints the intent that was actually started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent.getComponent().getClassName().equals(screen.getName()));
        // Building with the started intent makes screen.getIntent() return it, and finish() later
        // hands it back so the result matches the original request.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the payment password keyboard through the channel, ready for input. */
    protected PsdKeyboardActivity openKeyboard(int keyboardType) throws InterruptedException {
        // baseUrl points the keyboard at this test's server.
        call("psdKeyboardAct", json("baseUrl", baseUrl(), "keyboardType", keyboardType, "token", TOKEN));
        PsdKeyboardActivity screen = open(PsdKeyboardActivity.class);
        // The keyboard is set up once get_rodom has answered.
        PassGuardEdit field = screen.findViewById(R.id.psdEditText1);
        // An empty filter array means the field is not set up yet, so a non-empty array marks it
        // ready for input.
        await(() -> field.getFilters().length > 0);
        return screen;
    }

    /** Hands a finished screen's result back to MainActivity, as Android would. */
    protected void finish(Activity screen) {
        // Only a screen that finished itself has a result to return; a screen that is still open
        // fails here.
        assertTrue(screen.isFinishing());
        // receiveResult matches the screen's intent to the request MainActivity made. It then
        // calls MainActivity's onActivityResult with the code and data that the screen set.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Runs the main looper until the condition holds; the HTTP calls run on other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of idling plus a 10 ms sleep, roughly five seconds, before the
        // final assertion reports a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The text of ToastUtil's latest toast, or null when none was shown. */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // The text is read from tv_message in the toast's own view, because the toast uses a
        // custom layout rather than the standard text.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_message)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
