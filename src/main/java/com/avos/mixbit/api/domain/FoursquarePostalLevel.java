package com.avos.mixbit.api.domain;

/** The postal area around a venue lookup's location; the app reads none of it. */
public class FoursquarePostalLevel {
}
