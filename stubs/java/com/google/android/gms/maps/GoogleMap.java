// Stand-in for Google Maps' GoogleMap: keeps the markers, camera, settings and listeners it is given.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private Location mMyLocation;
	private LocationSource mLocationSource;
	private boolean mSourceActive;
	private OnMapClickListener mOnMapClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	private final LocationSource.OnLocationChangedListener mMyLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			mMyLocation = location;
		}
	};

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	public final void clear() {
		mMarkers.clear();
	}

	/** Stand-in only: the markers on the map now, for tests. */
	public final List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public final void moveCamera(CameraUpdate update) {
		mCameraPosition = update.applyTo(mCameraPosition);
	}

	public final CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public final UiSettings getUiSettings() {
		return mUiSettings;
	}

	public final void setMapType(int type) {
		mMapType = type;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		updateLocationSource();
	}

	public final void setLocationSource(LocationSource source) {
		if (mSourceActive) {
			mLocationSource.deactivate();
			mSourceActive = false;
		}
		mLocationSource = source;
		updateLocationSource();
	}

	private void updateLocationSource() {
		// With no source set, my-location stays inactive here, unlike the library, which falls
		// back to its built-in location provider.
		if (mLocationSource == null)
			return;
		if (mMyLocationEnabled && !mSourceActive) {
			mSourceActive = true;
			mLocationSource.activate(mMyLocationListener);
		} else if (!mMyLocationEnabled && mSourceActive) {
			mSourceActive = false;
			mLocationSource.deactivate();
		}
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	/**
	 * A package-only hook that SupportMapFragment's view tap calls; the library fires this
	 * listener from touches on the drawn map.
	 */
	void performMapClick(LatLng point) {
		if (mOnMapClickListener != null)
			mOnMapClickListener.onMapClick(point);
	}
}
