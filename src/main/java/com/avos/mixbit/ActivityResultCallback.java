/*
 * Contract for receiving forwarded activity results, with two fixed request codes for the sign-in
 * flows.
 */
package com.avos.mixbit;

import android.content.Intent;

public interface ActivityResultCallback {
	public static final int MIXBIT_GOOGLEPLUS_LOGIN_REQUEST_CODE = 32795;
	public static final int MIXBIT_GOOGLEPLUS_REGISTERSN_REQUEST_CODE = 32796;
    public void onActivityResult(int requestCode, int resultCode, Intent data);

}
