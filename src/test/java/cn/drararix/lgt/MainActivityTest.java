/*
 * Checks the MainActivity channel methods that end in Android services: picking an image from the
 * gallery, asking for the location, and opening the package installer. Permissions are either
 * granted through the shadow application or denied by answering the request MainActivity made. The
 * picker and the location provider are answered through Robolectric shadows. The location client's
 * Geocoder is reached by reflection so the test can feed it an address.
 */
package cn.drararix.lgt;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ChannelTestSupport {
    /**
     * The reply sent when no location could be had, with both coordinates as the string "0".
     */
    private static final String ZEROS = "{\"lat\":\"0\",\"lng\":\"0\"}";

    private File pick(byte[] image) throws IOException {
        call("ImageToAlbum", null);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        File file = new File(main.getCacheDir(), "picked.png");
        Files.write(file.toPath(), image);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    /**
     * Checks the last permission request's code and that it named the permission, then denies that
     * request.
     */
    private void deny(int requestCode, String permission) {
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertTrue(List.of(request.requestedPermissions).contains(permission));
        // The permission dialog that Android started.
        shadowOf(main).getNextStartedActivity();
        // The results always hold two DENIED entries, so any all-granted check fails whichever
        // permissions were named.
        main.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The Geocoder of the location client that MainActivity made for the call. */
    private Geocoder geocoder() throws ReflectiveOperationException {
        // Both fields are read by name, so renaming mLocationClient or the client's geocoder field
        // breaks this helper. The client exists only after a RequestLocation call.
        Field client = MainActivity.class.getDeclaredField("mLocationClient");
        client.setAccessible(true);
        Object locationClient = client.get(main);
        Field geocoder = locationClient.getClass().getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        return (Geocoder) geocoder.get(locationClient);
    }

    @Test
    public void pickedImageRepliesItsPathUnlessDamaged() throws IOException {
        // Granted up front, so the call goes straight to the picker without a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = pick(Files.readAllBytes(Paths.get("src/main/res/drawable/icon_map_point.png")));
        // The reply is the picked file's path on disk, not its content URI.
        assertEquals(List.of(file.getPath()), replies);

        // Robolectric's default decodes any bytes; real Android gives null for these.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Bytes that do not decode produce the damaged-image toast and no reply, so the list still
        // holds only the first path.
        pick("not an image".getBytes());
        assertEquals("图片被损坏", toastText());
        assertEquals(1, replies.size());
    }

    @Test
    public void storageDenialToastsAndOpensNoPicker() {
        call("ImageToAlbum", null);
        // Request code 5 belongs to the storage request. Denying it gives the toast, and neither a
        // picker nor a reply follows.
        deny(5, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("需要存储权限", toastText());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void locationFixRepliesItsCoordinatesAndAddressOnce() throws ReflectiveOperationException {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location granted and GPS enabled, the call goes straight to asking for
        // updates.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        call("RequestLocation", null);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("浙江省");
        address.setLocality("杭州市");
        address.setSubLocality("西湖区");
        address.setThoroughfare("文三路");
        address.setSubThoroughfare("1号");
        address.setFeatureName("华星大厦");
        address.setExtras(new Bundle());
        address.getExtras().putString("adCode", "330106");
        // Set after the call, because the client holding the Geocoder is created by that call.
        shadowOf(geocoder()).setFromLocation(List.of(address));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        locations().simulateLocation(fix);
        // Idling 31 virtual seconds runs any timers the client set, yet the list must still hold
        // exactly one reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // lat and lng are the location's values as strings, and adCode comes from the address
        // extras. address joins admin area, locality, sub-locality, thoroughfare and
        // sub-thoroughfare with nothing between them, and place is the feature name.
        assertEquals(List.of("{\"lat\":\"30.27\",\"lng\":\"120.15\",\"adCode\":\"330106\","
                + "\"address\":\"浙江省杭州市西湖区文三路1号\",\"place\":\"华星大厦\"}"), replies);
    }

    @Test
    public void deniedOrFailedLocationRepliesZeros() {
        // With no permission granted, the call requests one under code 6; denying it toasts and
        // replies ZEROS.
        call("RequestLocation", null);
        deny(6, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("需要位置权限", toastText());

        // Coarse location alone avoids a new request, but with location turned off the client
        // fails, toasts and replies ZEROS again, two replies in all.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations().setLocationEnabled(false);
        call("RequestLocation", null);
        assertEquals("定位失败,请在设置中开启该应用定位权限或检查网络", toastText());
        assertEquals(List.of(ZEROS, ZEROS), replies);
    }

    @Test
    public void installFileOpensTheInstallerOnTheApk() throws IOException {
        File apk = new File(main.getFilesDir(), "update.apk");
        // The bytes begin with the ZIP local-header signature PK\3\4 that an APK starts with.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4, 42});
        call("installFile", apk.getPath());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer reads through a content URI, so the intent must carry the read grant.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", intent.getData().getScheme());
        assertEquals("cn.drararix.lgt.fileprovider", intent.getData().getAuthority());
        // Reading the URI back through the resolver returns the file's bytes, which shows the URI
        // points at this very file.
        try (InputStream in = main.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }
}
