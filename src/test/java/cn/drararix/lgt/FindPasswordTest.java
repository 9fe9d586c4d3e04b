/*
 * Drives the find-password screen against the server. The verify token is fetched directly, the
 * screen is opened through the findPassword call, and the tests enter a new password twice along
 * with the SMS code the server recorded. They cover a mismatched entry and success, and check that
 * the server holds the new password afterwards. They also cover the 60-second resend countdown
 * with its fresh token, the warning dialog and the back button.
 */
package cn.drararix.lgt;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import cn.passguard.PassGuardEdit;
import cn.drararix.lgt.dialog.CommonDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest extends ChannelTestSupport {
    private static final String PHONE = "13800138000";
    private static final String ACCOUNT = "6222021234567890123";
    private static final String NEW_PASSWORD = "246810";

    private FindPasswordActivity openScreen() throws Exception {
        // find_password_apply for the account returns the verify token that the findPassword call
        // then passes to the screen.
        String verifyToken = ask(TOKEN, "api/wallet/find_password_apply?bankAccount=" + ACCOUNT)
                .getJSONObject("data").getString("token");
        call("findPassword", json("baseUrl", baseUrl(), "token", TOKEN, "bindPhoneNumber", PHONE,
                "verifyToken", verifyToken, "AcctNum", ACCOUNT));
        FindPasswordActivity screen = open(FindPasswordActivity.class);
        // The fields are set up once get_rodom has answered.
        PassGuardEdit field = screen.findViewById(R.id.psdEditText2);
        await(() -> field.getFilters().length > 0);
        return screen;
    }

    private static void fill(FindPasswordActivity screen, String first, String second, String code) {
        ((TextView) screen.findViewById(R.id.psdEditText1)).setText(first);
        ((TextView) screen.findViewById(R.id.psdEditText2)).setText(second);
        ((TextView) screen.findViewById(R.id.etCode)).setText(code);
    }

    /**
     * The private field is read by name, so renaming it breaks these tests with an AssertionError.
     */
    private static String verifyToken(FindPasswordActivity screen) {
        try {
            Field field = FindPasswordActivity.class.getDeclaredField("verifyToken");
            field.setAccessible(true);
            return (String) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void rightCodeSetsTheNewPasswordAndRepliesSuccess() throws Exception {
        FindPasswordActivity screen = openScreen();
        assertEquals(PHONE, text(screen, R.id.tvPhone));
        View complete = screen.findViewById(R.id.tvComplete);
        // With the confirmation empty, the complete button stays disabled even though the code is
        // valid.
        fill(screen, NEW_PASSWORD, "", server.getLastSmsCode(PHONE));
        assertFalse(complete.isEnabled());

        ((TextView) screen.findViewById(R.id.psdEditText2)).setText("246801");
        assertTrue(complete.isEnabled());
        complete.performClick();
        assertEquals("两次密码输入不一致", toastText());

        ((TextView) screen.findViewById(R.id.psdEditText2)).setText(NEW_PASSWORD);
        complete.performClick();
        // The screen finishes once the server accepts the new password; that answer comes from
        // another thread, hence the await.
        await(screen::isFinishing);
        finish(screen);
        assertEquals("success", replies.get(0));

        // A type 2 keyboard now gets the server's wrong-password CommonDialog for the old
        // PASSWORD, and its positive button dismisses that dialog.
        PsdKeyboardActivity keyboard = openKeyboard(2);
        PassGuardEdit entry = keyboard.findViewById(R.id.psdEditText1);
        entry.setText(PASSWORD);
        await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        assertEquals("支付密码错误", text(ShadowDialog.getLatestDialog(), R.id.tvMessage));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        // The new password finishes the keyboard, which shows the change reached the server.
        entry.setText(NEW_PASSWORD);
        await(keyboard::isFinishing);
    }

    @Test
    public void resendAfterTheCountTakesTheNewCodeAndToken() throws Exception {
        FindPasswordActivity screen = openScreen();
        String oldCode = server.getLastSmsCode(PHONE);
        TextView code = screen.findViewById(R.id.tvCode);
        // The label counts from 59s down to 0s, one step per virtual second of the main looper,
        // and the button stays disabled throughout. The 61st second restores the label and enables
        // the button.
        for (int second = 59; second >= 0; second--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(second + "s重发", code.getText().toString());
            assertFalse(code.isEnabled());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("获取验证码", code.getText().toString());
        assertTrue(code.isEnabled());

        String oldToken = verifyToken(screen);
        // The click disables the button at once. The server's answer brings a new verify token,
        // which the screen stores.
        code.performClick();
        assertFalse(code.isEnabled());
        await(() -> !oldToken.equals(verifyToken(screen)));

        // With the old verify token the server would answer 验证码已失效 instead.
        fill(screen, NEW_PASSWORD, NEW_PASSWORD, oldCode);
        screen.findViewById(R.id.tvComplete).performClick();
        await(() -> toastText() != null);
        assertEquals("验证码错误", toastText());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void warningExplainsThePhoneAndBackClosesWithoutReply() throws Exception {
        FindPasswordActivity screen = openScreen();
        // The warning icon opens a single-button CommonDialog with the negative button GONE, and
        // its positive button closes it.
        screen.findViewById(R.id.ivWarn).performClick();
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("该手机号为银行预留手机号", text(dialog, R.id.tvMessage));
        assertEquals("我知道了", text(dialog, R.id.tvPositive));
        assertEquals(View.GONE, dialog.findViewById(R.id.tvNegtive).getVisibility());
        dialog.findViewById(R.id.tvPositive).performClick();
        assertFalse(dialog.isShowing());

        // Back finishes the screen without anything that MainActivity turns into a reply, so
        // replies stays empty.
        screen.findViewById(R.id.llBack).performClick();
        finish(screen);
        assertTrue(replies.isEmpty());
    }
}
