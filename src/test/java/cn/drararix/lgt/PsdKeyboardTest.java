/*
 * Drives PsdKeyboardActivity under Robolectric by typing into its PassGuardEdit fields, then
 * checks the titles, toasts, dialogs and the reply sent back through the channel. Keyboard type 1
 * sets a password and asks for it twice. Types 2 and 3 check a typed password against the wallet
 * server, whose answer decides between finishing with the ciphertext, an error dialog or a toast.
 * Several tests stop or restart the server after the screen opens and before typing, so that order
 * matters. The server, the replies list and the helpers come from ChannelTestSupport.
 */
package cn.drararix.lgt;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import cn.passguard.PassGuardEdit;
import cn.drararix.lgt.dialog.CommonDialog;
import walletserver.WalletServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PsdKeyboardTest extends ChannelTestSupport {

    /**
     * Relies on the generic return of findViewById to cast to PassGuardEdit, so an id of another
     * view type fails with ClassCastException where the result is used.
     */
    private static PassGuardEdit edit(PsdKeyboardActivity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void settingPasswordTakesItTwiceAndRepliesItsCiphertext() throws Exception {
        PsdKeyboardActivity screen = openKeyboard(1);
        assertEquals("请设置账户的支付密码", text(screen, R.id.tvTitle));

        // Setting the whole text at once stands for typing it in. A too-simple password is
        // rejected with a toast.
        edit(screen, R.id.psdEditText1).setText("123456");
        assertEquals("密码过于简单请重新输入", toastText());
        // The second field stays hidden, which proves the rejected entry did not move the screen
        // on to confirmation.
        assertEquals(View.GONE, screen.findViewById(R.id.frameLayout2).getVisibility());

        edit(screen, R.id.psdEditText1).setText(PASSWORD);
        assertEquals("请再次输入密码", text(screen, R.id.tvTitle));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.frameLayout2).getVisibility());

        // A confirmation that differs from the first entry only toasts. The screen stays open so
        // the user can type again.
        edit(screen, R.id.psdEditText2).setText("135791");
        assertEquals("两次密码输入不一致", toastText());
        assertFalse(screen.isFinishing());

        edit(screen, R.id.psdEditText2).setText(PASSWORD);
        finish(screen);
        assertCiphertextOfPassword(replies.get(0));
    }

    @Test
    public void rightPasswordRepliesItsCiphertext() throws Exception {
        PsdKeyboardActivity screen = openKeyboard(2);
        assertEquals("请输入账户的支付密码", text(screen, R.id.tvTitle));
        edit(screen, R.id.psdEditText1).setText(PASSWORD);
        // The check goes through the server, so the test waits for the screen to finish on its own
        // before reading the reply.
        await(screen::isFinishing);
        finish(screen);
        assertCiphertextOfPassword(replies.get(0));
    }

    @Test
    public void wrongPasswordOffersRetryAndRecovery() throws Exception {
        PsdKeyboardActivity screen = openKeyboard(3);
        PassGuardEdit field = edit(screen, R.id.psdEditText1);
        // A wrong password makes the server answer with an error, and the screen shows it in a
        // CommonDialog with the title hidden.
        field.setText("000000");
        await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        CommonDialog first = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("支付密码错误", text(first, R.id.tvMessage));
        assertEquals(View.GONE, first.findViewById(R.id.tvTitle).getVisibility());

        // The positive button dismisses the dialog and empties the field, so the next setText is a
        // fresh attempt.
        first.findViewById(R.id.tvPositive).performClick();
        assertFalse(first.isShowing());
        assertEquals(0, field.length());

        field.setText("000001");
        // The second wrong attempt must open a new dialog, not reuse the first. Waiting for a
        // different latest dialog also covers the server round trip.
        await(() -> ShadowDialog.getLatestDialog() != first);
        CommonDialog second = (CommonDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertEquals("找回密码", text(second, R.id.tvNegtive));
        second.findViewById(R.id.tvNegtive).performClick();
        finish(screen);
        // The recovery button closes the screen with the fixed reply "forgetPassWord" instead of a
        // ciphertext.
        assertEquals("forgetPassWord", replies.get(0));
    }

    @Test
    public void otherFailureToastsTheServersMessage() throws Exception {
        PsdKeyboardActivity screen = openKeyboard(2);
        // A restarted server no longer knows the random key that the screen holds.
        int port = server.getPort();
        server.stop();
        // Restarting on the same port keeps the address the screen was opened with, so the request
        // still arrives and fails only on the stale key.
        server = WalletServer.start(port, Paths.get("stubs/wallet-accounts.properties"));
        edit(screen, R.id.psdEditText1).setText(PASSWORD);
        await(() -> "随机因子已失效，请重新获取".equals(toastText()));
        assertFalse(screen.isFinishing());
        // A server-side failure other than a wrong password sends nothing back and leaves the
        // screen open.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void unreachableServerOnTheCheckToastsAndTakesTheInputAgain() throws Exception {
        PsdKeyboardActivity screen = openKeyboard(2);
        // Stopping after the screen has opened makes only the password check fail, not the opening
        // step.
        server.stop();
        PassGuardEdit field = edit(screen, R.id.psdEditText1);
        field.setText(PASSWORD);
        // An emptied field shows the failed check has finished. The soft keyboard is then shown
        // again for another try.
        await(() -> field.length() == 0);
        assertEquals("网络异常，请稍后再试", toastText());
        assertTrue(shadowOf(screen.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void unreachableServerClosesTheScreen() throws Exception {
        // With the server stopped before the call, the screen cannot get what it needs at start-up
        // and finishes by itself.
        server.stop();
        call("psdKeyboardAct", json("baseUrl", baseUrl(), "keyboardType", 2, "token", TOKEN));
        PsdKeyboardActivity screen = open(PsdKeyboardActivity.class);
        await(screen::isFinishing);
    }
}
