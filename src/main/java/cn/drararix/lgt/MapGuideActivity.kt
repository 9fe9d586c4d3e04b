/*
 * Shows one place on an AMap map view together with its name and address, and offers a navigation
 * dialog for it. Callers start it through invoke, which packs latitude, longitude, address and
 * name into extras. onCreate reads them back, centres the camera on the point and adds a marker.
 * The map view's onCreate, onResume, onPause and onDestroy are called from the matching activity
 * callbacks.
 */
package cn.drararix.lgt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cn.drararix.lgt.dialog.MapDialogFragment
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.UiSettings
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_map_guide.*

class MapGuideActivity : AppCompatActivity() {

    // Holds the destination marker added by setMap.
    private var locationMarker: Marker? = null

    companion object {
        /**
         * Uses startActivity rather than a for-result launch, so nothing is returned to the
         * caller.
         */
        fun invoke(context: Context,lat: Double, lng: Double,address:String,name:String) {
            val intent = Intent(context, MapGuideActivity::class.java)
            intent.putExtra("LAT", lat)
            intent.putExtra("LNG", lng)
            intent.putExtra("ADDRESS", address)
            intent.putExtra("NAME", name)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .fitsSystemWindows(true)
            .init()
        setContentView(R.layout.activity_map_guide)
        // This must run after setContentView has created the view and before setMap reads
        // mapView.map.
        mapView.onCreate(savedInstanceState)
        // Missing extras default to 0.0, which puts the marker at latitude 0, longitude 0.
        var lat:Double = intent.getDoubleExtra("LAT",0.0)
        var lng:Double = intent.getDoubleExtra("LNG",0.0)
        val address: String? = intent.getStringExtra("ADDRESS")
        val name: String? = intent.getStringExtra("NAME")
        setMap(LatLng(lat, lng))
        tvCompanyName.text = name
        tvAddress.text = address
        ivBack.setOnClickListener {finish()}
        tvGuide.setOnClickListener {
            MapDialogFragment().apply {
                // The navigation dialog gets the same coordinates and the address shown here as the
                // destination, with its type.
                setData(lat,lng,address,MapDialogFragment.ADDRESS)
            }.show(supportFragmentManager,"mapDialogFragment")
        }
    }

    private fun setMap(latLng: LatLng) {
        val uiSettings: UiSettings? = mapView.map?.uiSettings
        uiSettings?.isZoomControlsEnabled = false
        uiSettings?.isMyLocationButtonEnabled = false
        uiSettings?.logoPosition = AMapOptions.LOGO_POSITION_BOTTOM_RIGHT
        // Moves the camera without animation to zoom level 17.5, centred on the point.
        mapView.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.5f));
        locationMarker = mapView.map.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_point))
                .position(latLng)
        );
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }


    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }
}
