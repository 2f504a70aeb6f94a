// Stand-in for the Baidu map SDK (not rebuilt): the point a reverse geocoding search asks about.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {

	/**
	 * The point is dropped in this stub, unlike the Baidu SDK, which searches at it.
	 */
	public ReverseGeoCodeOption location(LatLng location) {
		return this;
	}
}
