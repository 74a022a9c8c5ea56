// Stand-in for Google Maps (not served by any registry): keeps markers and the camera, and shows them as text in the fragment's plain view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraUpdate camera;
	TextView view;

	/**
	 * Returns nothing, where Maps returns the added Marker.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
		show();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		show();
	}

	void show() {
		if (view == null) {
			return;
		}
		StringBuilder text = new StringBuilder(camera == null ? "" : "Map at " + camera.target + ", zoom " + camera.zoom);
		for (MarkerOptions marker : markers) {
			text.append('\n').append(marker.getTitle()).append(": ").append(marker.getPosition());
		}
		view.setText(text);
	}
}
