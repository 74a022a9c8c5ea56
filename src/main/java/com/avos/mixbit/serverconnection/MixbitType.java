/*
 * Lets backend payload objects be passed around as Serializable.
 */
package com.avos.mixbit.serverconnection;

import java.io.Serializable;

/** Base of the backend's payload types. */
public abstract class MixbitType implements Serializable {
	private static final long serialVersionUID = 1L;
}
