/*
 * Lets Gson read a SocialType from a JSON string by mapping the string through
 * SocialType.sourceValue and then valueOf.
 */
package com.avos.mixbit.api.datalayer;

import com.avos.mixbit.api.domain.SocialType;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SocialTypeDeserializer implements JsonDeserializer<SocialType> {

	@Override
	public SocialType deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {			
		String s = json.getAsString();
		// The enum valueOf throws if the mapped name matches no constant.
		return SocialType.valueOf(SocialType.sourceValue(s));
	}

}
