/*
 * A plain holder of a push message's fields, filled when the message's JSON is bound and read only
 * through getters.
 */
package com.avos.mixbit.serverconnection;

/** A push message's fields, read from the JSON of its extras. */
public class Notification {
	private String alertAction;
	private String alertBody;
	private String projectId;
	private VideoNotificationType type;

	public String getAlertAction() {
		return alertAction;
	}

	public String getAlertBody() {
		return alertBody;
	}

	public String getProjectId() {
		return projectId;
	}

	public enum VideoNotificationType {
		Published,
		Featured;

		/** Any case; null when no constant has that name. */
		public static VideoNotificationType parse(String s) {
			// Example: "featured" gives Featured. null and unknown names give null, because
			// equalsIgnoreCase returns false for null.
			for (VideoNotificationType t : values()) {
				if (t.name().equalsIgnoreCase(s)) {
					return t;
				}
			}
			return null;
		}
	}
}
