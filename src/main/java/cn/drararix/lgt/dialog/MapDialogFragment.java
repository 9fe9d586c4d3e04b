/*
 * Bottom sheet that lists the installed map apps and opens the chosen one for a stored
 * destination. initView asks MapUtil which packages are installed and shows only their rows and
 * the separators between them. Each row's click dismisses the sheet and passes lat, lng and
 * destination to the matching MapUtil launcher. setData must be called before a row is tapped,
 * because the handlers read the fields when they run.
 */
package cn.drararix.lgt.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.drararix.lgt.R;
import cn.drararix.lgt.base.BaseDialogFragment;
import cn.drararix.lgt.util.MapUtil;
import cn.drararix.lgt.util.ScreenUtils;

import java.util.List;

/**
 *<br> Description:地图对话框
 */
public class MapDialogFragment extends BaseDialogFragment {
    /**
     * lat, lng, destination and type are read only inside the click handlers. If setData is never
     * called they stay 0, 0, null and 0.
     */
    private double lat;
    private double lng;
    private String destination;//目的地
    /**
     * Selects which Baidu launcher is used. It is expected to equal ADDRESS or NAME.
     */
    private int type;
    public static int ADDRESS = 0x1;//地址
    public static int NAME = 0x2;//名称

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_fragment_map;
    }

    @Override
    protected void initWindow(Window window) {
        // With full screen width, WRAP_CONTENT height and bottom gravity, the dialog shows as a
        // sheet along the bottom edge.
        window.setDimAmount(0.6f);
        // 设置width充满父布局
        window.setLayout(ScreenUtils.INSTANCE.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置gravity
        window.setGravity(Gravity.BOTTOM);
        if (mDialog != null) {
            mDialog.setCanceledOnTouchOutside(true);//外部是否可以取消
            mDialog.setCancelable(true);//外部和后退是否可以取消
        }
        window.setWindowAnimations(R.style.DialogBottomAnim);// 设置窗口弹出动画
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        TextView tv_autonavi = rootView.findViewById(R.id.tv_autonavi);
        TextView tv_baidu = rootView.findViewById(R.id.tv_baidu);
        TextView tv_qq = rootView.findViewById(R.id.tv_qq);
        View autonavi_view = rootView.findViewById(R.id.autonavi_view);
        View baidu_view = rootView.findViewById(R.id.baidu_view);
        TextView tv_cancel = rootView.findViewById(R.id.tv_cancel);
        List<String> packages = MapUtil.checkInstalledPackage(getContext());
        // Separators depend on how many apps are installed. With three, both are shown. With two,
        // only baidu_view is shown when the pair is Baidu and Tencent; any other pair, such as
        // AutoNavi with Tencent, gets autonavi_view. With one or none, no separator is shown.
        if (packages.size() > 2) {
            autonavi_view.setVisibility(View.VISIBLE);
            baidu_view.setVisibility(View.VISIBLE);
        } else if (packages.size() > 1) {
            if (packages.contains("com.baidu.BaiduMap") && packages.contains("com.tencent.map")) {
                baidu_view.setVisibility(View.VISIBLE);
            } else {
                autonavi_view.setVisibility(View.VISIBLE);
            }
        }
        // Only the three known package names reveal a row. Any other name returned falls to
        // default and changes nothing.
        for (String packageName : packages) {
            switch (packageName) {
                case "com.autonavi.minimap":
                    tv_autonavi.setVisibility(View.VISIBLE);
                    break;
                case "com.baidu.BaiduMap":
                    tv_baidu.setVisibility(View.VISIBLE);
                    break;
                case "com.tencent.map":
                    tv_qq.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
        // Each handler dismisses first and then launches the external map app.
        tv_autonavi.setOnClickListener(v -> {
            dismiss();
            MapUtil.invokeAuToNaveMap(mContext, lat, lng, destination);
        });
        tv_baidu.setOnClickListener(v -> {
            dismiss();
            // If type is neither ADDRESS nor NAME, tapping Baidu only closes the dialog.
            if (type == ADDRESS) {
                MapUtil.invokeBaiDuMapAddress(mContext, lat, lng, destination);
            } else if (type == NAME) {
                MapUtil.invokeBaiDuMap(mContext, lat, lng, destination);
            }
        });
        tv_qq.setOnClickListener(v -> {
            dismiss();
            MapUtil.invokeQQMap(mContext, lat, lng, destination);
        });
        tv_cancel.setOnClickListener(v -> dismiss());
    }

    public void setData(double lat, double lng, String destination, int type) {
        this.lat = lat;
        this.lng = lng;
        this.destination = destination;
        this.type = type;
    }
}
