/*
 * Read-only record of one device: two id forms, a status string, and created and updated times.
 * All are returned unchanged and stay null until assigned.
 */
package com.avos.mixbit.api.domain;

public class VideoDevice {
	private String deviceId;
	private String deviceIdRaw;
	private String status;
	private Long timeCreated;
	private Long timeUpdated;

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceIdRaw() {
		return deviceIdRaw;
	}

	public String getStatus() {
		return status;
	}

	public Long getTimeCreated() {
		return timeCreated;
	}

	public Long getTimeUpdated() {
		return timeUpdated;
	}

}
