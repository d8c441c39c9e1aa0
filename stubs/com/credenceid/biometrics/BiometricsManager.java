/*
 * Stand-in for the Credence ID device's SDK, which ships only on Credence ID devices: the members that
 * the plugin calls. The finger on the sensor is the PNG image at the path that the system property
 * credence.fingerprint names. Listeners are answered before each call returns. The reader's close
 * events belong to the device and are not raised here.
 */
package com.credenceid.biometrics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

public class BiometricsManager {
    private static final String SDK_VERSION = "1.0.0";
    private static final String REQUIRED_VERSION = "1.0.0";

    private boolean initialized;
    private boolean readerOpen;

    public BiometricsManager(Context context) {
    }

    public void initializeBiometrics(Biometrics.OnInitializedListener listener) {
        initialized = true;
        listener.onInitialized(Biometrics.ResultCode.OK, SDK_VERSION, REQUIRED_VERSION);
    }

    public boolean biometricsInitialized() {
        return initialized;
    }

    public String getProductName() {
        return Build.PRODUCT;
    }

    public String getDeviceId() {
        return Build.DEVICE;
    }

    public void openFingerprintReader(Biometrics.FingerprintReaderStatusListener listener) {
        if (!initialized) {
            listener.onOpenFingerprintReader(Biometrics.ResultCode.FAIL, "Initialize the biometrics first");
            return;
        }
        readerOpen = true;
        listener.onOpenFingerprintReader(Biometrics.ResultCode.OK, null);
    }

    public void grabFingerprint(Biometrics.ScanType scanType, boolean crop,
            Biometrics.OnFingerprintGrabbedListener listener) {
        if (!readerOpen) {
            listener.onFingerprintGrabbed(Biometrics.ResultCode.FAIL, null, null, null,
                    "Open the fingerprint reader first");
            return;
        }
        String path = System.getProperty("credence.fingerprint");
        Bitmap bitmap = (path == null) ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            listener.onFingerprintGrabbed(Biometrics.ResultCode.FAIL, null, null, null,
                    "Place a finger on the sensor");
            return;
        }
        listener.onFingerprintGrabbed(Biometrics.ResultCode.OK, bitmap, null, path, null);
    }

    /**
     * Scores the spread of the image's grey levels: 1 for ridges in full contrast, down to 5 for faint
     * ones. An image of one grey level has no ridges and fails.
     */
    public void getFingerQuality(Bitmap bitmap, Biometrics.OnGetFingerQualityListener listener) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int lowest = 255;
        int highest = 0;
        double sum = 0;
        double sumOfSquares = 0;
        for (int pixel : pixels) {
            int grey = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
            lowest = Math.min(lowest, grey);
            highest = Math.max(highest, grey);
            sum += grey;
            sumOfSquares += grey * grey;
        }
        if (lowest == highest) {
            listener.onGetFingerQuality(Biometrics.ResultCode.FAIL, -1);
            return;
        }
        double mean = sum / pixels.length;
        double deviation = Math.sqrt(sumOfSquares / pixels.length - mean * mean);
        listener.onGetFingerQuality(Biometrics.ResultCode.OK, 5 - Math.min(4, (int) (deviation / 16)));
    }
}
