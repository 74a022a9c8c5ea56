/*
 * Builds the app's two Gson instances once, both with the custom deserializers for SocialType and
 * the notification type. One writes compact JSON and the other pretty-printed JSON.
 */
package com.avos.mixbit.api.datalayer;

import com.avos.mixbit.api.domain.SocialType;
import com.avos.mixbit.serverconnection.Notification;
import com.avos.mixbit.utils.VideoNotificationTypeDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** Shared Gson instances (thread-safe); JSON keys are the field names. */
public class GlobalGson {
	private static final Gson gson = builder().create();
	private static final Gson prettyGson = builder().setPrettyPrinting().create();

	/**
	 * Returns a new builder on every call, so setPrettyPrinting on one of them leaves the other
	 * instance compact.
	 */
	private static GsonBuilder builder() {
		return new GsonBuilder()
				.registerTypeAdapter(SocialType.class, new SocialTypeDeserializer())
				.registerTypeAdapter(Notification.VideoNotificationType.class, new VideoNotificationTypeDeserializer());
	}

	public static Gson getGson() {
		return gson;
	}

	public static Gson getPrettyGson() {
		return prettyGson;
	}
}
