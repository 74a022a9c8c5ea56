/*
 * Serializable clip record extending MixbitType: ids and hashes for the clip and its related
 * projects, timing, readiness flags, location, share counts and ordering. Nearly every method
 * returns its field unchanged. getThumbnailUrl is the only one that derives a value: it chooses
 * among three sources and passes the chosen string through Utils.cleanUrl.
 */
package com.avos.mixbit.api.domain;

import com.avos.mixbit.serverconnection.MixbitType;
import com.avos.mixbit.utils.Utils;

import java.io.Serializable;

public class VideoClip extends MixbitType implements Serializable {
	private static final long serialVersionUID = 5343371616307011244L;
	private String clipId;
	private String md5;
	private String projectId;
	private String parentMd5;
	private String parentProjectId;
	private String origProjectId;
	private Long version;
	private Long timeCreated;
	private Long timeUpdated;
	private Long captureTime;
	private Long captureTimeOffsetMin;
	private Boolean ready;
	private Boolean xReady;
	private Boolean zReady;
	private Boolean aReady;
	/**
	 * urlBase, thumbnailFile and thumbnailUrl feed only getThumbnailUrl. thumbnailUrl has no plain
	 * getter of its own.
	 */
	private String urlBase;
	private String thumbnailFile;
	private String thumbnailUrl;
	private Long videoLength;
	private Double geoLat;
	private Double geoLong;
	private Double altitude;
	private Integer numShares;
	private Integer origNumShares;
	private Boolean origClip;
	private Integer clipOrder;

	public String getClipId() {
		return clipId;
	}

	public String getMd5() {
		return md5;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getParentMd5() {
		return parentMd5;
	}

	public String getParentProjectId() {
		return parentProjectId;
	}

	public String getOrigProjectId() {
		return origProjectId;
	}

	public Long getVersion() {
		return version;
	}

	public Long getTimeCreated() {
		return timeCreated;
	}

	public Long getTimeUpdated() {
		return timeUpdated;
	}

	public Long getCaptureTime() {
		return captureTime;
	}

	public Long getCaptureTimeOffsetMin() {
		return captureTimeOffsetMin;
	}

	public Boolean getReady() {
		return ready;
	}

	public Boolean getxReady() {
		return xReady;
	}

	public Boolean getzReady() {
		return zReady;
	}

	public Boolean getaReady() {
		return aReady;
	}

	public String getUrlBase() {
		return urlBase;
	}

	public String getThumbnailFile() {
		return thumbnailFile;
	}

	public Long getVideoLength() {
		return videoLength;
	}

	public Double getGeoLat() {
		return geoLat;
	}

	public Double getGeoLong() {
		return geoLong;
	}

	public Double getAltitude() {
		return altitude;
	}

	public Integer getNumShares() {
		return numShares;
	}

	public Integer getOrigNumShares() {
		return origNumShares;
	}

	public Boolean getOrigClip() {
		return origClip;
	}

	public Integer getClipOrder() {
		return clipOrder;
	}

	/**
	 * Tries sources in order: a thumbnailUrl that isNullOrEmptyString rejects as empty is skipped,
	 * otherwise it is used alone. Next comes thumbnailFile appended to this clip's urlBase, then
	 * thumbnailFile appended to the caller's projectBaseUrl. For example, with thumbnailUrl and
	 * urlBase both empty, projectBaseUrl "base/" and thumbnailFile "t.jpg" give
	 * cleanUrl("base/t.jpg").
	 */
	public String getThumbnailUrl(String projectBaseUrl) {
		if (!Utils.isNullOrEmptyString(thumbnailUrl)) {
			return Utils.cleanUrl(thumbnailUrl);
		} else {
			// Java string concatenation renders a null operand as the text null. So whatever is
			// passed as projectBaseUrl becomes part of the result verbatim when urlBase is empty.
			if (!Utils.isNullOrEmptyString(urlBase))
				return Utils.cleanUrl(urlBase + thumbnailFile);
			else
				return Utils.cleanUrl(projectBaseUrl + thumbnailFile);
		}
	}
	

}
