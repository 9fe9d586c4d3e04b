// Stand-in for the AMap 3D map SDK (served SDK renders with OpenGL and native libraries): logo position constants.
package com.amap.api.maps;

public class AMapOptions {

    public static final int LOGO_POSITION_BOTTOM_RIGHT = 2;
}
