/*
 * Stand-in for the Credence ID device's SDK, which ships only on Credence ID devices: just the types
 * that the plugin uses, so that it builds and its jobs run here. A Cordova app on the device uses the
 * real SDK.
 */
package com.credenceid.biometrics;

import android.graphics.Bitmap;

public interface Biometrics {

    enum ResultCode {
        OK, FAIL
    }

    enum ScanType {
        SINGLE_FINGER
    }

    enum CloseReasonCode {
    }

    interface OnInitializedListener {
        void onInitialized(ResultCode resultCode, String sdk_version, String required_version);
    }

    interface FingerprintReaderStatusListener {
        void onOpenFingerprintReader(ResultCode resultCode, String hint);

        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnFingerprintGrabbedListener {
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, byte[] iso, String filepath, String hint);

        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnGetFingerQualityListener {
        void onGetFingerQuality(ResultCode resultCode, int nfiq);
    }
}
