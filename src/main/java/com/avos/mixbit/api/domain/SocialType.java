/*
 * Lists the social networks along with the numbers the backend uses for them. parse accepts either
 * form, sourceValue(String) turns a server value into the constant's name, and parseStringList
 * reads joined lists of either kind.
 */
package com.avos.mixbit.api.domain;

import java.util.ArrayList;
import java.util.List;

public enum SocialType {
	Twitter(1),
	Facebook(2),
	Google(3),
	Tumblr(4);

	private final int sourceValue;

	SocialType(int sourceValue) {
		this.sourceValue = sourceValue;
	}

	/** The number the backend uses for this network. */
	public int sourceValue() {
		return sourceValue;
	}

	/** Server value (number or name) to the constant's name; an unknown value comes back as it is. */
	public static String sourceValue(String s) {
		SocialType t = parse(s);
		// Example: "1" gives "Twitter", while an unknown "X" comes back as "X".
		return t == null ? s : t.name();
	}

	/** Reads a name in any case ("Twitter", "TWITTER") or the backend's number; null if none matches. */
	public static SocialType parse(String s) {
		for (SocialType t : values()) {
			// A null s matches nothing and gives null; "2" and "facebook" both give Facebook.
			if (t.name().equalsIgnoreCase(s) || String.valueOf(t.sourceValue).equals(s)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Reads a joined list: the comma-separated one of Utils.asStringList/toStringList, or the
	 * "|FACEBOOK|TWITTER" social state. Empty and unknown items are skipped; null gives an empty list.
	 */
	public static List<SocialType> parseStringList(String s) {
		List<SocialType> list = new ArrayList<SocialType>();
		if (s != null) {
			// Splits on either separator, so "|FACEBOOK|TWITTER" yields an empty first item;
			// parse("") is null, so it is dropped.
			for (String item : s.split("[,|]")) {
				SocialType t = parse(item.trim());
				if (t != null) {
					list.add(t);
				}
			}
		}
		return list;
	}
}
