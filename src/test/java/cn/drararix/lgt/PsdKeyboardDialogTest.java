/*
 * Checks the payment password dialog that psdKeyboardAlert shows over MainActivity. The dialog
 * becomes usable only after get_rodom, shows the balance and mirrors the input as dots. On a full
 * password it replies with the server's verdict. The cases cover right and wrong passwords, the
 * forget link, closing before the key arrives and an unreachable server. Each one asserts what
 * reaches replies and that the dialog is gone.
 */
package cn.drararix.lgt;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.drararix.lgt.dialog.PsdKeyboradDialog;
import cn.drararix.lgt.widgets.EditTextPassWorld;
import cn.passguard.PassGuardEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PsdKeyboardDialogTest extends ChannelTestSupport {

    private PsdKeyboradDialog openDialog() throws InterruptedException {
        call("psdKeyboardAlert", json("baseUrl", baseUrl(), "balance", "100.00", "token", TOKEN));
        // The dialog is already shown when the call returns, so it is the latest dialog here.
        PsdKeyboradDialog dialog = (PsdKeyboradDialog) ShadowDialog.getLatestDialog();
        // The keyboard is set up once get_rodom has answered.
        await(() -> field(dialog).getFilters().length > 0);
        return dialog;
    }

    private static PassGuardEdit field(PsdKeyboradDialog dialog) {
        return dialog.findViewById(R.id.psdEditText);
    }

    /**
     * Steps over every other child of the dot row. A cell counts as filled when its first child
     * has a GradientDrawable background.
     */
    private static int filledDots(EditTextPassWorld dots) {
        int filled = 0;
        for (int i = 0; i < dots.getChildCount(); i += 2) {
            if (((ViewGroup) dots.getChildAt(i)).getChildAt(0).getBackground() instanceof GradientDrawable) {
                filled++;
            }
        }
        return filled;
    }

    @Test
    public void rightPasswordRepliesItsCiphertextAndTheDotsFollowTheInput() throws Exception {
        PsdKeyboradDialog dialog = openDialog();
        assertEquals("¥ 100.00", text(dialog, R.id.tvBalance));
        EditTextPassWorld dots = dialog.findViewById(R.id.editTextPassWorld);
        // Two characters fill two dots, and clearing the field empties them all.
        field(dialog).setText("13");
        assertEquals(2, filledDots(dots));
        field(dialog).clear();
        assertEquals(0, filledDots(dots));

        field(dialog).setText(PASSWORD);
        // A full password closes the dialog and replies with code 10000 plus the ciphertext that
        // assertCiphertextOfPassword has the server check.
        await(() -> !replies.isEmpty());
        assertFalse(dialog.isShowing());
        JSONObject reply = JSON.parseObject((String) replies.get(0));
        assertEquals(10000, reply.getIntValue("code"));
        assertCiphertextOfPassword(replies.get(0));
    }

    @Test
    public void wrongPasswordRepliesTheServersMessage() throws Exception {
        PsdKeyboradDialog dialog = openDialog();
        field(dialog).setText("000000");
        await(() -> !replies.isEmpty());
        // The reply is exactly this JSON string: code 10002 and the server's message, in that key
        // order.
        assertEquals("{\"code\":10002,\"message\":\"支付密码错误\"}", replies.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forgetPasswordReplies10001() throws Exception {
        PsdKeyboradDialog dialog = openDialog();
        dialog.findViewById(R.id.tvForgetPassWorld).performClick();
        // The forget link replies at once, without any await, and closes the dialog.
        assertEquals("{\"code\":10001}", replies.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closingBeforeTheKeyArrivesSetsUpNoKeyboard() throws Exception {
        call("psdKeyboardAlert", json("baseUrl", baseUrl(), "balance", "100.00", "token", TOKEN));
        PsdKeyboradDialog dialog = (PsdKeyboradDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ivClose).performClick();
        // get_rodom answers on loopback well within this second.
        for (int i = 0; i < 100 && field(dialog).getFilters().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(0, field(dialog).getFilters().length);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unreachableServerClosesTheDialog() throws Exception {
        // With the server stopped before the call, the dialog still closes on its own and nothing
        // is replied.
        server.stop();
        call("psdKeyboardAlert", json("baseUrl", baseUrl(), "balance", "100.00", "token", TOKEN));
        PsdKeyboradDialog dialog = (PsdKeyboradDialog) ShadowDialog.getLatestDialog();
        await(() -> !dialog.isShowing());
        assertEquals(0, replies.size());
    }
}
