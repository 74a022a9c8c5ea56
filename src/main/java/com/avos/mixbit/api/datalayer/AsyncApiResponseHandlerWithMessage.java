/*
 * Turns the one-argument success callback into a two-argument one, passing a null message.
 */
package com.avos.mixbit.api.datalayer;

public abstract class AsyncApiResponseHandlerWithMessage<T> extends AsyncApiResponseHandler<T>{
	
	@Override
	public void onSuccess(T data) {
		onSuccess(data, null);
	}
	
	public abstract void onSuccess(T data, String message);


}
