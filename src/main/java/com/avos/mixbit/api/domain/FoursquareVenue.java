/*
 * Holds one venue as Gson fills it from a lookup reply, and builds the location line shown in the
 * venue list.
 */
package com.avos.mixbit.api.domain;

/** One venue of a lookup; filled by Gson. */
public class FoursquareVenue {
	private String id;
	private String name;
	private String address;
	private String city;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Address and city, joined with ", " where present; null when both are missing. */
	public String getLocationInfo() {
		if (address == null || address.length() == 0) {
			return city;
		}
		// Example: address "A" and city "B" give "A, B"; an empty address and city "B" give "B".
		return (city == null || city.length() == 0) ? address : address + ", " + city;
	}
}
