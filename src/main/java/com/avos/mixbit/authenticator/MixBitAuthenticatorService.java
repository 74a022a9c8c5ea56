/*
 * Android bound service that builds a new MixBitAuthenticator on each onBind call and returns that
 * authenticator's binder to the binding client.
 */
package com.avos.mixbit.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MixBitAuthenticatorService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    MixBitAuthenticator authenticator = new MixBitAuthenticator(this);
    return authenticator.getIBinder();
  }
}
