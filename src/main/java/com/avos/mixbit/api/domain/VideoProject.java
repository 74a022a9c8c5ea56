/*
 * Serializable project record extending MixbitType that also implements Android's Checkable, so a
 * list item can carry selection state. Server data sits in fields read through plain getters, with
 * Gson mapping the JSON key id onto videoId. The local flags mIsChecked and mIsDeleting are the
 * only fields with setters. getThumbnailUrl and getVideoUrl derive their results: each prefers a
 * full URL and falls back to urlBase plus a file name.
 */
package com.avos.mixbit.api.domain;

import android.widget.Checkable;

import com.avos.mixbit.serverconnection.MixbitType;
import com.avos.mixbit.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VideoProject extends MixbitType implements Serializable, Checkable {
	private static final long serialVersionUID = -3991158886757307675L;
	/**
	 * Gson reads the JSON key "id" into this field. Renaming the Java field keeps parsing intact,
	 * but changing the string does not.
	 */
	@SerializedName("id")
	private String videoId;
	private String projectId;
	private String deviceId;
	private String userId;
	private List<SocialIdentity> socialIdentities;
	private String title;
	private Long timeCreated;
	private Long timeUpdated;
	private Long timeEdited;
	private Long viewCount;
	private Boolean ready;
	private Boolean finished;
	private String viewingUrl;
	private String videoFile;
	private String videoUrl;
	private String urlBase;
	private String thumbnailFile;
	private String thumbnailUrl;
	private List<VideoClip> clips;
	private List<Long> timestamps;

	private String venueId;
	private Double venueGeoLat;
	private Double venueGeoLong;
	private String venueTitle;

	/**
	 * These flags are not transient, so Java serialization of a VideoProject carries the selection
	 * and deleting state along with the server data.
	 */
	private boolean mIsChecked;
	private boolean mIsDeleting;

	public String getVideoId() {
		return videoId;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getUserId() {
		return userId;
	}

	public List<SocialIdentity> getSocialIdentities() {
		return socialIdentities;
	}

	public String getTitle() {
		return title;
	}

	public Long getTimeCreated() {
		return timeCreated;
	}

	public Long getTimeUpdated() {
		return timeUpdated;
	}
	
	public Long getTimeEdited() {
		return timeEdited;
	}

	public Long getViewCount() {
		return viewCount;
	}

	public Boolean getReady() {
		return ready;
	}

	public Boolean getFinished() {
		return finished;
	}

	public String getViewingUrl() {
		return viewingUrl;
	}

	public String getUrlBase() {
		return urlBase;
	}

	public String getThumbnailFile() {
		return thumbnailFile;
	}

	public List<VideoClip> getClips() {
		return clips;
	}

	public List<Long> getTimestamps() {
		return timestamps;
	}

	public String getVenueId() {
		return venueId;
	}

	public Double getVenueGeoLat() {
		return venueGeoLat;
	}

	public Double getVenueGeoLong() {
		return venueGeoLong;
	}

	public String getVenueTitle() {
		return venueTitle;
	}

	/**
	 * Returns the same field as isChecked, just as ismIsDeleting mirrors isDeleting. Both pairs
	 * read one field each.
	 */
	public boolean ismIsChecked() {
		return mIsChecked;
	}

	public boolean ismIsDeleting() {
		return mIsDeleting;
	}

	@Override
	public boolean isChecked() {
		return mIsChecked;
	}

	@Override
	public void setChecked(boolean isChecked) {
		this.mIsChecked = isChecked;
	}

	@Override
	public void toggle() {
		// Flips the current state, so two toggle calls in a row leave the item as it was.
		this.mIsChecked = !mIsChecked;
	}

	public boolean isDeleting() {
		return mIsDeleting;
	}

	public void setIsDeleting(boolean isDeleting) {
		this.mIsDeleting = isDeleting;
	}

	public String getThumbnailUrl() {
		if (!Utils.isNullOrEmptyString(thumbnailUrl)) {
			return Utils.cleanUrl(thumbnailUrl);
		} else {
			// Unlike VideoClip there is no third fallback. With an empty thumbnailUrl the result
			// is urlBase plus thumbnailFile, e.g. "base/" and "p.jpg" give cleanUrl("base/p.jpg"),
			// and a null part appears as the text null.
			return Utils.cleanUrl(urlBase + thumbnailFile);
		}
	}
	
	/**
	 * Same rule as getThumbnailUrl, applied to videoUrl and videoFile. The stored videoUrl has no
	 * plain getter.
	 */
	public String getVideoUrl() {
		if (!Utils.isNullOrEmptyString(videoUrl)) {
			return Utils.cleanUrl(videoUrl);
		} else {
			return Utils.cleanUrl(urlBase + videoFile);
		}
	}

}
