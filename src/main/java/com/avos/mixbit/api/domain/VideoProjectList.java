/*
 * Read-only wrapper around an array of VideoProject and three Integer counters. getItems hands
 * back the stored array, so edits to its elements are visible here.
 */
package com.avos.mixbit.api.domain;

public class VideoProjectList {
	
	Integer limit;
	Integer start;
	Integer numItems;
	VideoProject [] items;
		

	public Integer getLimit() {
		return limit;
	}

	public Integer getStart() {
		return start;
	}

	public Integer getNumItems() {
		return numItems;
	}

	public VideoProject [] getItems() {
		return items;
	}


}
