/*
 * Fans one result out to a list of handlers, calling each one in the order added, for both success
 * and failure.
 */
package com.avos.mixbit.api.datalayer;

import java.util.LinkedList;
import java.util.List;

public class AsyncApiResponseHandlerChain<T> extends AsyncApiResponseHandler<T> {

	public AsyncApiResponseHandlerChain() {
		mHandlers = new LinkedList<AsyncApiResponseHandler<T>>();
	}

	List<AsyncApiResponseHandler<T>> mHandlers;
	
	public Class<T> getClazz(){
		// Takes the type from the first handler, so a handler must be added first or get(0)
		// throws.
		return mHandlers.get(0).getClazz();	
	}
	
	public void addHandler(AsyncApiResponseHandler<T> h){
		mHandlers.add(h);
	}
	
	@Override
	public void onSuccess(T data) {
		for (AsyncApiResponseHandler<T> i : mHandlers){
			i.onSuccess(data);
		}
	}

	@Override
	public void onFail(ApiResponse resp, String error) {

		for (AsyncApiResponseHandler<T> i : mHandlers){
			i.onFail(resp, error);
		}

	}

}
