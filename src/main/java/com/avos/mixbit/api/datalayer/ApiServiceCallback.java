/*
 * A callback that is handed an ApiHttpRequest of any result type.
 */
package com.avos.mixbit.api.datalayer;

public interface ApiServiceCallback {
	
	public abstract <T> void handle(ApiHttpRequest<T> request);

}
