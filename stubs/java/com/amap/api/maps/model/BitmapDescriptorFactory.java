// Stand-in for the AMap 3D map SDK (served SDK renders with OpenGL and native libraries): decodes marker icons from resources.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.BitmapFactory;

public class BitmapDescriptorFactory {

    private static Context context;

    /** Called by MapView with its application context, so icons can be decoded once a map exists. */
    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(BitmapFactory.decodeResource(context.getResources(), resourceId));
    }
}
