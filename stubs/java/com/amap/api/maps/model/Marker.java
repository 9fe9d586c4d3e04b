// Stand-in for the AMap 3D map SDK (served SDK renders with OpenGL and native libraries): a marker added to the map.
package com.amap.api.maps.model;

public class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions markerOptions) {
        position = markerOptions.position;
        icon = markerOptions.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
