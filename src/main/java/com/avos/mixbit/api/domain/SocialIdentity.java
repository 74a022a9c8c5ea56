/*
 * Serializable description of one linked social account. It stores the account type as a raw
 * String and converts it through SocialType.parse on every getSocialType call.
 */
package com.avos.mixbit.api.domain;

import java.io.Serializable;

public class SocialIdentity implements Serializable {
	private static final long serialVersionUID = -950889814193626614L;
	private String name;
	private String socialType;
	private String email;
	private String profileUrl;
	private String profileImageUrl;
	private Long connections;
	private Boolean defaultIdentity;

	public String getName() {
		return name;
	}

	public SocialType getSocialType() {
		return SocialType.parse(this.socialType);
	}

	public String getEmail() {
		return email;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public Long getConnections() {
		return connections;
	}

	public void setDefaultIdentity(Boolean defaultIdentity) {
		this.defaultIdentity = defaultIdentity;
	}

	public Boolean getDefaultIdentity() {
		// An unset value reads as false, so this getter never returns null. For example, an
		// identity whose defaultIdentity was never assigned reports false.
		return (defaultIdentity != null) ? defaultIdentity : false;
	}

	@Override
	public String toString() {
		// Prints the raw socialType string and the raw defaultIdentity field, which can show null
		// where getDefaultIdentity would give false.
		return "SocialIdentity [name=" + name + ", socialType=" + socialType + ", defaultIdentity=" + defaultIdentity
				+ "]";
	}
}
