/*
 * Base dialog fragment that runs the dialog lifecycle in a fixed order and hands each step to a
 * subclass. onCreate sets a title-less style, onCreateView inflates the layout id from
 * getLayoutResource(), onViewCreated calls initView(), and onResume passes the dialog window to
 * initWindow(). The dialog is cached in mDialog and the inflated layout in rootView so that
 * subclasses can use them.
 */
package cn.drararix.lgt.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cn.drararix.lgt.R;

public abstract class BaseDialogFragment extends DialogFragment {
    protected Dialog mDialog;
    protected View rootView;
    public Context mContext;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before DialogFragment builds its Dialog, or it has no
        // effect on that dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog. mDialog then stays null
        // and onResume skips the window setup.
        if (getDialog() != null) {
            mDialog = getDialog();
        }

        rootView = inflater.inflate(getLayoutResource(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDialog != null) {
            // This runs on every resume, so window settings are applied again each time the
            // fragment comes back to the foreground.
            initWindow(mDialog.getWindow());
        }
    }

    protected abstract int getLayoutResource();

    protected abstract void initView(@Nullable Bundle savedInstanceState);

    protected abstract void initWindow(Window window);
}
