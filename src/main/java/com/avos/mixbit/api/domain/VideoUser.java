/*
 * Read-only user record holding identity, status, login history, an admin flag, and lists of
 * VideoDevice and SocialIdentity entries. Fields have package access and no setters, so only code
 * in com.avos.mixbit.api.domain can assign them directly. Reference fields stay null until
 * assigned.
 */
package com.avos.mixbit.api.domain;

import java.util.List;

public class VideoUser {

	String id;
	String username;
	String status;
	String email;
	String fullName;
	String passwordHash;
	String avatarUrl;
	String lastDeviceUsed;
	String lastIpAddressUsed;
	Long timeCreated;
	Long timeUpdated;
	Long lastLoginTime;
	/**
	 * admin is a boxed Boolean, so getAdmin can return null, and unboxing that in a condition
	 * throws NullPointerException.
	 */
	Boolean admin;
	List<VideoDevice> videoDevices;
	List<SocialIdentity> socialIdentities;
	
	public String getId() {
		return id;
	}
	public String getUsername() {
		return username;
	}
	public String getStatus() {
		return status;
	}
	public String getEmail() {
		return email;
	}
	public String getFullName() {
		return fullName;
	}
	public String getPasswordHash() {
		return passwordHash;
	}
	public String getAvatarUrl() {
		return avatarUrl;
	}
	public String getLastDeviceUsed() {
		return lastDeviceUsed;
	}
	public String getLastIpAddressUsed() {
		return lastIpAddressUsed;
	}
	public Long getTimeCreated() {
		return timeCreated;
	}
	public Long getTimeUpdated() {
		return timeUpdated;
	}
	public Long getLastLoginTime() {
		return lastLoginTime;
	}
	public Boolean getAdmin() {
		return admin;
	}

	public List<VideoDevice> getVideoDevices() {
		return videoDevices;
	}
	
	public List<SocialIdentity> getSocialIdentities() {
		return socialIdentities;
	}
}
