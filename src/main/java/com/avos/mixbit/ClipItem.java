/*
 * Exposes the duration that the trim view scales its bound positions by.
 */
package com.avos.mixbit;

public interface ClipItem {
	public Long getDuration();
}
