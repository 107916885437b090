// Stand-in for Google Maps' UiSettings: keeps the settings it is given.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean mCompassEnabled;
	private boolean mZoomControlsEnabled;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}
}
