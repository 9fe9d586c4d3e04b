/*
 * Finds which of three map packages are installed and starts one of them on a driving route to a
 * point, each through a view intent built on that app's URI. The package constants tie the two
 * halves together: checkInstalledPackage returns a subset of them, and start pins each intent to
 * one of them.
 */
package cn.drararix.lgt.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a route to an installed map app through its public URI scheme. Coordinates are GCJ-02,
 * as the map screen shows them, and are passed on unconverted.
 */
public class MapUtil {
    public static final String AUTONAVI = "com.autonavi.minimap";
    public static final String BAIDU = "com.baidu.BaiduMap";
    public static final String QQ = "com.tencent.map";

    /**
     * Which of the three map apps are installed, in the order of the dialog's rows.
     */
    public static List<String> checkInstalledPackage(Context context) {
        List<String> packages = new ArrayList<>();
        // The array fixes the result order, so the list is always AUTONAVI, BAIDU, QQ minus the
        // missing ones. It is empty when none of them is found.
        for (String packageName : new String[]{AUTONAVI, BAIDU, QQ}) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that is the only way a name is left out.
                context.getPackageManager().getPackageInfo(packageName, 0);
                packages.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return packages;
    }

    public static void invokeAuToNaveMap(Context context, double lat, double lng, String destination) {
        // The coordinates go in as Double.toString text, such as 30.274. Only the destination name
        // is URI-encoded, since it may hold spaces or non-ASCII text.
        start(context, AUTONAVI, "amapuri://route/plan/?sourceApplication=" + context.getPackageName()
                + "&dlat=" + lat + "&dlon=" + lng + "&dname=" + Uri.encode(destination) + "&dev=0&t=0");
    }

    public static void invokeBaiDuMap(Context context, double lat, double lng, String destination) {
        // The whole destination spec is encoded as one query value: coordinates, separators and
        // name together. This keeps its colons and the vertical bar inside that value.
        start(context, BAIDU, "baidumap://map/direction?destination="
                + Uri.encode("latlng:" + lat + "," + lng + "|name:" + destination)
                + "&coord_type=gcj02&mode=driving&src=" + context.getPackageName());
    }

    /**
     * The address is the name that Baidu shows for the destination.
     */
    public static void invokeBaiDuMapAddress(Context context, double lat, double lng, String destination) {
        // Builds exactly the same intent as invokeBaiDuMap.
        invokeBaiDuMap(context, lat, lng, destination);
    }

    public static void invokeQQMap(Context context, double lat, double lng, String destination) {
        start(context, QQ, "qqmap://map/routeplan?type=drive&to=" + Uri.encode(destination)
                + "&tocoord=" + lat + "," + lng + "&referer=" + context.getPackageName());
    }

    private static void start(Context context, String packageName, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Pinning the package keeps any other app that handles the same scheme from being chosen.
        intent.setPackage(packageName);
        // Needed because the context may not be an activity, and starting an activity from a
        // non-activity context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity throws ActivityNotFoundException when the pinned package has no activity
        // for the URI.
        context.startActivity(intent);
    }
}
