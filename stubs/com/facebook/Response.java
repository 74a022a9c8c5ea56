// Stand-in for the Facebook SDK 3.x (not served by any registry): the answer of a stand-in Graph request.
package com.facebook;

public class Response {
	private final Object graphObject;

	Response(Object graphObject) {
		this.graphObject = graphObject;
	}

	// The graph object as the given type, or null when the request gave none.
	public <T> T getGraphObjectAs(Class<T> type) {
		return type.cast(graphObject);
	}
}
