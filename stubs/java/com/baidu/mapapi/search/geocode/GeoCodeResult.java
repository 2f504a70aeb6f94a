// Stand-in for the Baidu map SDK (not rebuilt): the answer to a geocoding search.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
