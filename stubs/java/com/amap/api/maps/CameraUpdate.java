// Stand-in for the AMap 3D map SDK (served SDK renders with OpenGL and native libraries): the camera position a move asks for.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
