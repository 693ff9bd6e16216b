/*
 * Stand-in for Firebase's token service base class (com.google.firebase.iid, not served by Maven
 * Central). Subclasses override onTokenRefresh; a started service hands each start to it, since the
 * local token is new in every process.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
