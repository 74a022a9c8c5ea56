/*
 * Read-only wrapper around an array of VideoClip and three Integer counters. getItems returns the
 * stored array itself, not a copy.
 */
package com.avos.mixbit.api.domain;

public class VideoClipList {

	Integer limit;
	Integer start;
	Integer numItems;
	VideoClip [] items;

	public Integer getLimit() {
		return limit;
	}

	public Integer getStart() {
		return start;
	}

	public Integer getNumItems() {
		return numItems;
	}

	public VideoClip[] getItems() {
		return items;
	}

}
