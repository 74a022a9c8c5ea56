/*
 * Holds the values from one device registration: tokens and keys, a status, client ids and secrets
 * for several social services, optional server overrides and a list of SocialIdentity entries.
 * There are no setters and no constructor taking values, so each getter returns whatever its field
 * already holds. Reference fields are null until something assigns them.
 */
package com.avos.mixbit.api.domain;

import java.util.List;

public class DeviceRegistrationInfo {

	private String deviceToken;
	private String awsAccessKey;
	private String awsSecretKey;
	private String sessionToken;
	private String status;
	/**
	 * proxyUploads and downloadLog are boxed Boolean, so their getters may return null, and
	 * unboxing an unset value throws.
	 */
	private Boolean proxyUploads;
	private String apiServerOverride;
	private Boolean downloadLog;
	private String facebookAppId;
	private String googleClientId;
	private String googleClientSecret;
	private String tumblrClientId;
	private String tumblrClientSecret;
	private String imageCacheServerOverrideUrl;
	/**
	 * This field has package access rather than private, so other classes in
	 * com.avos.mixbit.api.domain can assign it directly.
	 */
	List<SocialIdentity> socialIdentities;

	public String getDeviceToken() {
		return deviceToken;
	}

	public String getAwsAccessKey() {
		return awsAccessKey;
	}

	public String getAwsSecretKey() {
		return awsSecretKey;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public String getStatus() {
		return status;
	}

	public Boolean getProxyUploads() {
		return proxyUploads;
	}
	
	public String getApiServerOverride() {
		return apiServerOverride;
	}
	
	public Boolean getDownloadLog() {
		return downloadLog;
	}
	
	public String getFacebookAppId() {
		return facebookAppId;
	}
	
	public String getGoogleClientId() {
		return googleClientId;
	}
	
	public String getGoogleClientSecret() {
		return googleClientSecret;
	}
	
	public String getImageCacheServerOverrideUrl() {
		return imageCacheServerOverrideUrl;
	}
	
	public String getTumblrClientId() {
		return tumblrClientId;
	}
	
	public String getTumblrClientSecret() {
		return tumblrClientSecret;
	}

	public List<SocialIdentity> getSocialIdentities() {
		return socialIdentities;
	}
	

}
