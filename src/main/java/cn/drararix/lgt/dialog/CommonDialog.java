/*
 * Builds a prompt whose texts and mode are stored by the setters and applied to the views only in
 * onCreate, which Dialog runs on the first show(). The click handlers pass clicks to whatever
 * OnClickBottomListener is held at click time, so the listener may be set before or after showing.
 * Neither handler dismisses the dialog, so the listener has to.
 */
package cn.drararix.lgt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.drararix.lgt.R;

/**
 * Prompt with an optional title, a message and a negative and a positive button. Set it up before
 * show(): an empty title is hidden, and setSingle(true) leaves the positive button alone.
 */
public class CommonDialog extends Dialog {
    /**
     * These fields are read only in onCreate, so a setter called after the first show() leaves the
     * views as they were.
     */
    private String title;
    private String message;
    private String negtive;
    private String positive;
    private boolean single;
    private OnClickBottomListener onClickBottomListener;

    public CommonDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvNegtive = findViewById(R.id.tvNegtive);
        TextView tvPositive = findViewById(R.id.tvPositive);
        tvTitle.setText(title);
        // TextUtils.isEmpty treats null and "" alike, so a title that was never set hides the
        // title view instead of leaving an empty gap.
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.tvMessage)).setText(message);
        tvNegtive.setText(negtive);
        tvPositive.setText(positive);
        // With single true, the negative button and the divider between the buttons are both GONE,
        // leaving the positive button alone in the bottom row.
        tvNegtive.setVisibility(single ? View.GONE : View.VISIBLE);
        findViewById(R.id.buttonDivider).setVisibility(single ? View.GONE : View.VISIBLE);
        // The field is read on each click, so a listener set after show() still gets clicks; with
        // no listener a click does nothing and the dialog stays open.
        tvNegtive.setOnClickListener(v -> {
            if (onClickBottomListener != null) onClickBottomListener.onNegtiveClick();
        });
        tvPositive.setOnClickListener(v -> {
            if (onClickBottomListener != null) onClickBottomListener.onPositiveClick();
        });
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegtive(String negtive) {
        this.negtive = negtive;
    }

    public void setPositive(String positive) {
        this.positive = positive;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public void setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
    }

    /**
     * Callback for the two bottom buttons. The implementation owns dismissing the dialog, since
     * the handlers never call dismiss().
     */
    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }
}
