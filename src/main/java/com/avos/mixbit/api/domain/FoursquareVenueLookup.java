/*
 * Mutable holder for a venue lookup result: a limit, an item count, an array of FoursquareVenue
 * and a FoursquarePostalLevel, each with a plain getter and setter.
 */
package com.avos.mixbit.api.domain;

public class FoursquareVenueLookup {
	private Long Longlimit;
	private Long numItems;
	private FoursquareVenue items [];
	private FoursquarePostalLevel postalLevel;
	public Long getLonglimit() {
		return Longlimit;
	}
	public void setLonglimit(Long longlimit) {
		// The parameter differs from the field only in case, so the bare name Longlimit already
		// refers to the field without this.
		Longlimit = longlimit;
	}
	public Long getNumItems() {
		return numItems;
	}
	public void setNumItems(Long numItems) {
		this.numItems = numItems;
	}
	public FoursquareVenue [] getItems() {
		return items;
	}
	public void setItems(FoursquareVenue [] items) {
		this.items = items;
	}
	public FoursquarePostalLevel getPostalLevel() {
		return postalLevel;
	}
	public void setPostalLevel(FoursquarePostalLevel postalLevel) {
		this.postalLevel = postalLevel;
	}
}
