/*
 * Checks the map screen that the Map call opens, and its guide dialog. The tests install chosen
 * map packages in the shadow package manager and open the screen at fixed coordinates. They then
 * check the camera, the single marker, the route intent each dialog row starts, and which rows and
 * dividers the dialog shows for a given set of installed packages.
 */
package cn.drararix.lgt;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import cn.drararix.lgt.dialog.MapDialogFragment;

import static cn.drararix.lgt.util.MapUtil.AUTONAVI;
import static cn.drararix.lgt.util.MapUtil.BAIDU;
import static cn.drararix.lgt.util.MapUtil.QQ;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapGuideTest extends ChannelTestSupport {
    private static final double LAT = 30.274;
    private static final double LNG = 120.155;
    private static final String ADDRESS = "西湖区 文三路1号";

    private MapGuideActivity openMap(String... apps) {
        // Installing into the shadow package manager lets getPackageInfo find these names, which
        // is what MapUtil.checkInstalledPackage asks for.
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        for (String app : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            packages.installPackage(info);
        }
        call("Map", json("baseUrl", baseUrl(), "lat", LAT, "lng", LNG, "address", ADDRESS, "name", "龙工"));
        return open(MapGuideActivity.class);
    }

    /**
     * The click shows a MapDialogFragment; idling commits its fragment transaction, after which
     * the fragment has a dialog.
     */
    private static Dialog guide(MapGuideActivity screen) {
        screen.findViewById(R.id.tvGuide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((MapDialogFragment) dialogFragment(screen)).requireDialog();
    }

    /**
     * Idles first so that a pending dismissal is applied; a dismissed fragment is no longer found
     * by tag, and this returns null.
     */
    private static Object dialogFragment(MapGuideActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentByTag("mapDialogFragment");
    }

    @Test
    public void mapShowsThePlaceAndHandsTheRouteToTheChosenApp() {
        MapGuideActivity screen = openMap(AUTONAVI, BAIDU, QQ);
        assertEquals("龙工", text(screen, R.id.tvCompanyName));
        assertEquals(ADDRESS, text(screen, R.id.tvAddress));
        AMap map = ((MapView) screen.findViewById(R.id.mapView)).getMap();
        // A delta of 0 means the camera and the marker sit exactly at the sent coordinates, so
        // nothing converts them on the way.
        assertEquals(17.5f, map.getCameraPosition().zoom, 0);
        LatLng target = map.getCameraPosition().target;
        LatLng marker = map.getMapScreenMarkers().get(0).getPosition();
        assertEquals(1, map.getMapScreenMarkers().size());
        for (LatLng point : new LatLng[]{target, marker}) {
            assertEquals(LAT, point.latitude, 0);
            assertEquals(LNG, point.longitude, 0);
        }

        int[] rows = {R.id.tv_autonavi, R.id.tv_baidu, R.id.tv_qq};
        String[] apps = {AUTONAVI, BAIDU, QQ};
        for (int i = 0; i < rows.length; i++) {
            // A fresh dialog is opened for each row, because each row's click dismisses the dialog
            // and starts that app on the route.
            guide(screen).findViewById(rows[i]).performClick();
            assertNull(dialogFragment(screen));
            Intent route = shadowOf(screen).getNextStartedActivity();
            assertEquals(apps[i], route.getPackage());
            // Decoding undoes MapUtil's encoding, so the name is found even where it sits inside
            // BAIDU's encoded destination. "" + LAT uses Double.toString, the same text the URI
            // was built with.
            String data = Uri.decode(route.getDataString());
            assertTrue(data, data.contains("" + LAT) && data.contains("" + LNG) && data.contains(ADDRESS));
        }

        // Cancel dismisses the dialog without starting anything.
        guide(screen).findViewById(R.id.tv_cancel).performClick();
        assertNull(dialogFragment(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.ivBack).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dialogShowsRowsAndDividersOfInstalledAppsOnly() {
        assertEquals("A|B|Q", shown(AUTONAVI, BAIDU, QQ));
        assertEquals("B|Q", shown(BAIDU, QQ));
        assertEquals("A|B", shown(AUTONAVI, BAIDU));
        assertEquals("Q", shown(QQ));
    }

    /**
     * Removes all three packages first, because the four calls share main and packages installed
     * for an earlier case would otherwise remain.
     */
    private String shown(String... apps) {
        for (String app : new String[]{AUTONAVI, BAIDU, QQ}) {
            shadowOf(main.getPackageManager()).removePackage(app);
        }
        Dialog dialog = guide(openMap(apps));
        // The ids alternate between row and divider, and the character at the same index of
        // "A|B|Q" stands for each: a visible row adds its letter and a visible divider adds |. For
        // example, BAIDU and QQ show the BAIDU row, the divider after it and the QQ row, giving
        // "B|Q". AUTONAVI and BAIDU hide the divider after BAIDU, giving "A|B".
        int[] ids = {R.id.tv_autonavi, R.id.autonavi_view, R.id.tv_baidu, R.id.baidu_view, R.id.tv_qq};
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (dialog.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                shown.append("A|B|Q".charAt(i));
            }
        }
        return shown.toString();
    }
}
