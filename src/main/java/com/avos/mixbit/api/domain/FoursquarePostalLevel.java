package com.avos.mixbit.api.domain;

/** The postal area around a venue lookup's location; filled by Gson. */
public class FoursquarePostalLevel {
	private String postalCode;
	private String city;
	private String state;
	private String country;
}
