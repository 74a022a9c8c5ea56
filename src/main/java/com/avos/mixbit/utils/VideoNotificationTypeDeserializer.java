/*
 * Gson deserializer that reads a JSON value as a string and maps it to
 * Notification.VideoNotificationType through that type's parse method, so the matching rules live
 * in parse.
 */
package com.avos.mixbit.utils;

import com.avos.mixbit.serverconnection.Notification;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class VideoNotificationTypeDeserializer implements JsonDeserializer<Notification.VideoNotificationType>
{
  @Override
  public Notification.VideoNotificationType deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
  {
    return Notification.VideoNotificationType.parse(json.getAsString());
  }
}
