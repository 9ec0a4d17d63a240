/*
 * A latitude/longitude pair with value equality, so points can be compared or used as keys in
 * hashed collections.
 */
package com.fennonex.immobilizer.entity;

public class GeoPoint {
	
	private double lat;
	private double lng;

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	@Override
	public boolean equals(Object object) {
		if(object instanceof GeoPoint){
		GeoPoint point = (GeoPoint) object;
			// Uses an exact == test on both doubles, so 1.0 and 1.0000001 count as different
			// points.
			if(point.getLng() == lng && point.getLat() == lat){
				return true;
			}
			
		}
		return false;
	} 
	
	@Override
	public int hashCode() {
		// Combines the two coordinate hashes as lat hash times 31 plus lng hash.
		return Double.valueOf(lat).hashCode() * 31 + Double.valueOf(lng).hashCode();
	}

	@Override
	public String toString() {
		return "Point [lat=" + lat + ", lng=" + lng + "]";
	}

}
