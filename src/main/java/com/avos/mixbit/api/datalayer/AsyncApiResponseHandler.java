package com.avos.mixbit.api.datalayer;

import android.util.Log;

import com.avos.mixbit.utils.LogUtils;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AsyncApiResponseHandler<T> {

	/**
	 * Shared by all handlers and keyed by the handler's class; it is filled on the first lookup.
	 */
	private static ConcurrentHashMap<Class<?>, Class<?>> classCache = new ConcurrentHashMap<Class<?>, Class<?>>();
	public abstract void onSuccess(T data);
	public abstract void onFail(ApiResponse resp, String error);

	protected static final String TAG = AsyncApiResponseHandler.class.getSimpleName();

	@SuppressWarnings("unchecked")
	public Class<T> getClazz() {
		// We do magic with templates to extract the class type
		/*
		 * Secondarily, this allows us to memoize the classes so we don't pay
		 * the runtime hit in subsequent lookups.
		 */
		Class<T> clazz = (Class<T>) classCache.get(getClass());
		if (clazz == null) {
			try {
				// Reads T from the subclass's declared generic superclass, e.g. an anonymous
				// AsyncApiResponseHandler<Video>.
				Type s = ((ParameterizedType) getClass().getGenericSuperclass())
						.getActualTypeArguments()[0];
				if (s instanceof GenericArrayType){
					//handle array types
					GenericArrayType g = (GenericArrayType)s;
					Type component= g.getGenericComponentType();					
					// Type text "class X" loses its 6-char "class " prefix, and the component
					// becomes JVM array name "[LX;".
					clazz = (Class<T>) Class.forName("[L" + component.toString().substring(6) + ";");
				} else {
					// s at this point is the class or interface X we want, or X<...>
					// whose raw type X is the one we want
					clazz = (Class<T>) (s instanceof ParameterizedType ? ((ParameterizedType) s).getRawType() : s);
				}
			} catch (ClassNotFoundException e) {
				Log.e(TAG,LogUtils.getStackTrace(e));
			}
			classCache.put(getClass(), clazz);
		}
		return clazz;
	}
}
