/*
 * Six-cell display of how many digits of a password have been entered. The constructor reads the
 * side margin, then lays out six square FrameLayouts separated by five thin dividers. Each cell
 * holds a centered 12dp View, and these are collected in points in left-to-right order.
 * setData(size) repaints those views so that the first size cells show a dot.
 */
package cn.drararix.lgt.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.drararix.lgt.R;
import cn.drararix.lgt.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class EditTextPassWorld extends LinearLayout {
    private int space;//间距

    List<View> points = new ArrayList<>();

    public EditTextPassWorld(Context context) {
        this(context, null);
    }

    public EditTextPassWorld(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextPassWorld(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTextPassWorld, defStyleAttr, 0);

        try {
            // The side margin, defaulting to 38dp.
            space = (int) a.getDimension(R.styleable.EditTextPassWorld_space, ScreenUtils.INSTANCE.dip2px(38));
        } finally {
            a.recycle();
        }

        setBackgroundResource(R.drawable.keyboard_divider);

        // Cleared so that points holds only the six dot views added below, indexed 0 to 5.
        points.clear();
        for (int i = 0; i < 6; i++) {
            addView(getFrameLayout());
            // A divider follows every cell except the last, giving 11 children: cell, divider, and
            // so on, ending with a cell.
            if (i != 5)
                addView(getDivider());
        }

    }

    private FrameLayout getFrameLayout() {
        // The screen width minus both margins and 2.5dp (five 0.5dp dividers) is split into six
        // square cells with integer division. For example, a 1080px screen, 100px margins and an
        // 8px divider total give (1080 - 200 - 8) / 6 = 145px per cell.
        int width = (ScreenUtils.INSTANCE.getScreenWidth() - space * 2 - ScreenUtils.INSTANCE.dip2px(2.5f)) / 6;
        FrameLayout ll = new FrameLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(width, width);
        ll.setLayoutParams(layoutParams);

        View view = new View(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ScreenUtils.INSTANCE.dip2px(12), ScreenUtils.INSTANCE.dip2px(12));
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);
        ll.addView(view);

        points.add(view);
        return ll;
    }

    private View getDivider() {
        View view = new View(getContext());
        LayoutParams layoutParams = new LayoutParams(ScreenUtils.INSTANCE.dip2px(0.5f), LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        view.setBackgroundResource(R.color.dividerColor);
        return view;
    }

    /**
     * Every dot is first reset to white, then the first size are filled in. A size of 0 or less
     * leaves all cells blank, and a size above 6 is capped by the bounds check.
     */
    public void setData(int size) {
        for (View view : points) {
            view.setBackgroundResource(R.color.white);
        }

        for (int i = 0; i < size; i++) {
            if (i < points.size())
                points.get(i).setBackgroundResource(R.drawable.point);
        }
    }
}
