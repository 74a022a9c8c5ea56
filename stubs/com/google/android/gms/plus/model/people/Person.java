// Stand-in for Google Play services Google+ (not served by any registry): a Google+ profile with its page and photo addresses.
package com.google.android.gms.plus.model.people;

/**
 * A class here, where Play services has an interface.
 */
public class Person {
	public static class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final String id;
	private final String displayName;

	public Person(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getUrl() {
		return "https://plus.google.com/" + id;
	}

	public Image getImage() {
		return new Image("https://plus.google.com/" + id + "/photo.jpg");
	}
}
