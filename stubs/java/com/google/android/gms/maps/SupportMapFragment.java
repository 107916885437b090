// Stand-in for Google Maps' SupportMapFragment (old getMap() API): a support Fragment with a plain view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		// A tap on the plain view is a tap on the map's center, the camera target.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMap().performMapClick(getMap().getCameraPosition().target);
			}
		});
		return view;
	}

	public GoogleMap getMap() {
		if (mMap == null)
			mMap = new GoogleMap();
		return mMap;
	}
}
