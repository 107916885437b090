// Stand-in for Google Maps' CameraUpdate: a move to a target, with or without a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng mTarget;
	private final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition applyTo(CameraPosition from) {
		return new CameraPosition(mTarget, Float.isNaN(mZoom) ? from.zoom : mZoom);
	}
}
