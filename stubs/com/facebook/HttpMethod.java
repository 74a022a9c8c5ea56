// Stand-in for the Facebook SDK 3.x (not served by any registry): the Graph request methods used here.
package com.facebook;

public enum HttpMethod {
	GET, DELETE
}
