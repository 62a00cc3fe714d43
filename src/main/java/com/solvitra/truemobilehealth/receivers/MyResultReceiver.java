package com.solvitra.truemobilehealth.receivers;

import android.os.Bundle;

/**
 * Results handed back from background work.
 */
public class MyResultReceiver {
    public interface Receiver {
        /**
         * The result codes and bundle keys are whatever each piece of background work and its
         * receiver agree on.
         */
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
