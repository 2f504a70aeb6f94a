// Stand-in for the Baidu map SDK (not rebuilt): the answer to a reverse geocoding search; here never an address.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	public static class AddressComponent {
		public String province;
		public String city;
		public String district;
		public String street;
		public String streetNumber;
	}

	public AddressComponent getAddressDetail() {
		return null;
	}

	public String getAddress() {
		return null;
	}
}
