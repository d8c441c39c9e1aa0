/*
 * Bridges a web app's JavaScript calls to the Credence biometrics SDK through Cordova, for three
 * actions: SDK initialization, opening the fingerprint reader, and single-finger capture. The
 * execute method routes each action name to a private method that hands an SDK listener to the
 * shared BiometricsManager and returns at once. The JavaScript side is answered later, from inside
 * those listeners, through the same CallbackContext. Every reply is a JSONObject carrying a status
 * flag and, where present, a hint and a result code; a JSON-building failure is answered with a
 * plain message string instead. The capture reply can optionally be extended with an NFIQ quality
 * score before it is sent.
 */
package io.calmeto.cordova.credence;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.credenceid.biometrics.Biometrics;
import com.credenceid.biometrics.BiometricsManager;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Credence extends CordovaPlugin {
    private static final String TAG = "Credence";
    /**
     * Set in initialize and used by every action, so execute relies on initialize having run
     * first.
     */
    private BiometricsManager biometricsManager;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Built from the host activity, which the SDK receives as its context.
        biometricsManager = new BiometricsManager(this.cordova.getActivity());
        Log.d(TAG, "Initialized Cordova");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Logs every action name, including ones that are then rejected.
        Log.d(TAG, "Execute: " + action);

        if (action.equals("connect")) {

            connect(callbackContext);

        } else if (action.equals("open")) {

            open(callbackContext);

        } else if (action.equals("grab")) {

            // Reads the first argument as the flag that asks for a quality score; a missing or
            // non-boolean argument throws JSONException out of execute before any capture starts.
            boolean nfiq = args.getBoolean(0);

            grab(nfiq, callbackContext);

        } else {

            // Returning false tells Cordova the action name is unknown.
            return false;
        }

        // True only means the action was accepted; the JavaScript callback is settled later by
        // whichever SDK listener fires.
        return true;
    }

    /**
     * Initializes the Credence SDK.
     *
     * @throws JSONException If there is an error building the JSON object
     */
    private void connect(CallbackContext callbackContext) throws JSONException {
        // Declared final so the anonymous listener below can fill and send the same object.
        final JSONObject result = new JSONObject();
        // When the SDK is already initialized, replies at once with only initialized=true; no
        // version, product or device fields are added on this path.
        if (biometricsManager.biometricsInitialized()) {
            try {
                result.put("initialized", true);
                callbackContext.success(result);
            } catch (final JSONException e) {
                Log.d(TAG, "ERROR " + e.getMessage());
                callbackContext.error(e.getMessage());
            }
        } else {
            // Initialize Credence SDK and register a listener callback for result.
            biometricsManager.initializeBiometrics(new Biometrics.OnInitializedListener() {

                @Override
                public void onInitialized(final Biometrics.ResultCode resultCode, final String sdk_version,
                        final String required_version) {

                    Log.d(TAG, "Credence product name is " + biometricsManager.getProductName());

                    // Any result code other than OK is reported as a failure, with the code's
                    // string form included so the caller can tell causes apart.
                    if (resultCode != Biometrics.ResultCode.OK) {
                        Log.d(TAG, "Initaliation failed");
                        try {
                            result.put("initialized", false);
                            result.put("error", "Initaliation failed");
                            result.put("code", resultCode.toString());
                            // The error callback receives a JSON object here, but a plain string
                            // in the JSONException handler below, so JavaScript error handlers
                            // must accept both shapes.
                            callbackContext.error(result);
                        } catch (final JSONException e) {
                            Log.d(TAG, "ERROR " + e.getMessage());
                            callbackContext.error(e.getMessage());
                        }
                    } else {

                        Log.d(TAG, "Initaliation success ");

                        // Log version information of Credence SDK that initialized.
                        Log.d(TAG, "sdk_version: " + sdk_version);
                        Log.d(TAG, "required_version: " + required_version);

                        try {
                            // The success reply combines the versions passed to the listener with
                            // product name and device ID read back from the manager after
                            // initialization.
                            result.put("initialized", true);
                            result.put("sdkVersion", sdk_version);
                            result.put("requiredVersion", required_version);
                            result.put("productName", biometricsManager.getProductName());
                            result.put("deviceId", biometricsManager.getDeviceId());
                            callbackContext.success(result);
                        } catch (final JSONException e) {
                            Log.d(TAG, "ERROR " + e.getMessage());
                            callbackContext.error(e.getMessage());
                        }
                    }
                }

            });
        }

    }

    /**
     * Opens the fingerprint reader.
     * 
     * @throws JSONException If there is an error building the JSON object
     */
    private void open(CallbackContext callbackContext) throws JSONException {
        // One listener receives both the open result and later close events, and both settle the
        // same CallbackContext.
        biometricsManager.openFingerprintReader(new Biometrics.FingerprintReaderStatusListener() {

            @Override
            public void onCloseFingerprintReader(final Biometrics.ResultCode resultCode,
                    Biometrics.CloseReasonCode closeReasonCode) {
                // Only OK and FAIL produce a reply here; other result codes fall through without
                // touching the callback.
                final JSONObject result = new JSONObject();
                if (resultCode == Biometrics.ResultCode.OK) {
                    Log.d(TAG, "FingerPrint reader closed:" + closeReasonCode.toString());
                    try {
                        result.put("closed", true);
                        callbackContext.success(result);
                    } catch (final JSONException e) {
                        Log.d(TAG, "ERROR " + e.getMessage());
                        callbackContext.error(e.getMessage());
                    }
                } else if (resultCode == Biometrics.ResultCode.FAIL) {
                    Log.d(TAG, "FingerPrint reader closed: FAILED");
                    try {
                        result.put("closed", false);
                        result.put("error", "FingerPrint reader closed: FAILED");
                        result.put("code", resultCode.toString());
                        callbackContext.error(result);
                    } catch (final JSONException e) {
                        Log.d(TAG, "ERROR " + e.getMessage());
                        callbackContext.error(e.getMessage());
                    }
                }
            }

            @Override
            public void onOpenFingerprintReader(final Biometrics.ResultCode resultCode, final String hint) {
                // Logs every result code before branching, so codes that get no reply still appear
                // in the log.
                Log.d(TAG, "Fingerprint reader opened " + resultCode.name());
                final JSONObject result = new JSONObject();
                if (resultCode == Biometrics.ResultCode.OK) {
                    Log.d(TAG, "Fingerprint reader opened: " + resultCode.toString());
                    try {
                        result.put("opened", true);
                        // The hint key is added only when the SDK supplies a non-empty string, so
                        // callers must treat it as optional.
                        if ((hint != null) && !hint.isEmpty()) {
                            Log.d(TAG, "Fingerprint reader hint: " + hint);
                            result.put("hint", hint);
                        }
                        callbackContext.success(result);
                    } catch (final JSONException e) {
                        Log.d(TAG, "ERROR " + e.getMessage());
                        callbackContext.error(e.getMessage());
                    }
                } else if (resultCode == Biometrics.ResultCode.FAIL) {
                    Log.d(TAG, "Fingerprint reader opened: FAILED");
                    try {
                        result.put("opened", false);
                        result.put("error", "Fingerprint reader opened: FAILED");
                        if ((hint != null) && !hint.isEmpty()) {
                            Log.d(TAG, "Fingerprint reader hint: " + hint);
                            result.put("hint", hint);
                        }
                        // The code field is added after the hint, so on this path the reply
                        // carries opened=false, the error text, an optional hint and the code.
                        result.put("code", resultCode.toString());

                        callbackContext.error(result);
                    } catch (final JSONException e) {
                        Log.d(TAG, "ERROR " + e.getMessage());
                        callbackContext.error(e.getMessage());
                    }
                }
            }

        });
    }

    /**
     * Capture a finger print.
     * 
     * @throws JSONException If there is an error building the JSON object
     */
    private void grab(boolean nfiq, CallbackContext callbackContext) throws JSONException {
        // Taken before the grab request is issued, so the reported duration covers the whole wait;
        // elapsedRealtime is monotonic milliseconds, unaffected by wall-clock changes.
        final long startCaptureTime = SystemClock.elapsedRealtime();
        // Created once per grab and shared with getFingerQuality, which adds its fields to this
        // same object before replying.
        final JSONObject result = new JSONObject();
        // Perform a single finger capture operation.
        // Scan type set to single-finger, auto-crop of the fingerprint image disabled.
        biometricsManager.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, false,
                new Biometrics.OnFingerprintGrabbedListener() {
                    @Override
                    public void onFingerprintGrabbed(final Biometrics.ResultCode resultCode, final Bitmap bitmap,
                            final byte[] iso, final String filepath, final String hint) {
                        // The hint is logged unconditionally, even when null.
                        Log.d(TAG, "HINT: " + hint);

                        // Only FAIL and OK are handled; other result codes, such as any
                        // intermediate status the SDK may report, get no reply.
                        if (resultCode == Biometrics.ResultCode.FAIL) {
                            Log.d(TAG, "Fingerprint Open-FAILED");
                            try {
                                result.put("captured", false);
                                result.put("error", "Fingerprint Open-FAILED");
                                if ((hint != null) && !hint.isEmpty()) {
                                    Log.d(TAG, "Fingerprint reader hint: " + hint);
                                    result.put("hint", hint);
                                }
                                result.put("code", resultCode.toString());
                                callbackContext.error(result);
                            } catch (final JSONException e) {
                                Log.d(TAG, "ERROR " + e.getMessage());
                                callbackContext.error(e.getMessage());
                            }
                        } else if (resultCode == Biometrics.ResultCode.OK) {
                            Log.d(TAG, "Capture Complete");

                            try {
                                result.put("captured", true);

                                if ((hint != null) && !hint.isEmpty()) {
                                    Log.d(TAG, "Fingerprint reader hint: " + hint);
                                    result.put("hint", hint);
                                }

                                // With a null bitmap the reply still says captured=true but omits
                                // the format and data keys.
                                if (bitmap != null) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // PNG is lossless, so the quality value 100 has no effect on
                                    // the output.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                                    // Base64.DEFAULT wraps its output with line breaks, so the
                                    // data string contains newlines that a consumer may need to
                                    // strip.
                                    String encodedData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                                    result.put("format", "FINGER_PNG");
                                    result.put("data", encodedData);
                                }

                                // The duration runs from the grab request to this callback, so it
                                // includes the time spent waiting for a finger.
                                long endCaptureTime = SystemClock.elapsedRealtime();
                                // For example, a start time of 1000 ms and an end time of 3500 ms
                                // gives a duration of 2500 ms.
                                long duration = endCaptureTime - startCaptureTime;
                                Log.d(TAG, "Capture Complete in " + duration + " msec");
                                result.put("duration", duration);

                                // When a score is requested, the reply is deferred:
                                // getFingerQuality receives the bitmap, which may be null, and
                                // sends the combined result itself.
                                if (nfiq) {
                                    getFingerQuality(callbackContext, result, bitmap);
                                } else {
                                    callbackContext.success(result);
                                }
                            } catch (final JSONException e) {
                                Log.d(TAG, "ERROR " + e.getMessage());
                                callbackContext.error(e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onCloseFingerprintReader(final Biometrics.ResultCode resultCode,
                            Biometrics.CloseReasonCode closeReasonCode) {
                        // Close events during a grab are answered exactly as in open, on the same
                        // CallbackContext used for the capture result.
                        final JSONObject result = new JSONObject();
                        if (resultCode == Biometrics.ResultCode.OK) {
                            Log.d(TAG, "FingerPrint reader closed:" + closeReasonCode.toString());
                            try {
                                result.put("closed", true);
                                callbackContext.success(result);
                            } catch (final JSONException e) {
                                Log.d(TAG, "ERROR " + e.getMessage());
                                callbackContext.error(e.getMessage());
                            }
                        } else if (resultCode == Biometrics.ResultCode.FAIL) {
                            Log.d(TAG, "FingerPrint reader closed: FAILED");
                            try {
                                result.put("closed", false);
                                result.put("error", "FingerPrint reader closed: FAILED");
                                result.put("code", resultCode.toString());
                                callbackContext.error(result);
                            } catch (final JSONException e) {
                                Log.d(TAG, "ERROR " + e.getMessage());
                                callbackContext.error(e.getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Get captured finger print quality
     * 
     * @throws JSONException If there is an error building the JSON object
     */
    private void getFingerQuality(CallbackContext callbackContext, JSONObject result, Bitmap bitmap)
            throws JSONException {
        // Timed separately from the capture, so durationNfiq measures only the quality
        // computation.
        final long startNfiqTime = SystemClock.elapsedRealtime();
        biometricsManager.getFingerQuality(bitmap, new Biometrics.OnGetFingerQualityListener() {

            @Override
            public void onGetFingerQuality(final Biometrics.ResultCode resultCode, final int nfiq) {

                // Logged before the result code is checked, so a failed call also logs whatever
                // value the SDK passed.
                Log.d(TAG, "NFIQ " + nfiq);

                try {

                    if (resultCode == Biometrics.ResultCode.OK) {
                        // The score is added to the capture result, so the caller receives image,
                        // duration and quality in a single success reply.
                        result.put("nfiq", nfiq);

                        long endNfiqTime = SystemClock.elapsedRealtime();
                        long duration = endNfiqTime - startNfiqTime;
                        Log.d(TAG, "Nfiq Complete in " + duration + " msec");
                        result.put("durationNfiq", duration);

                        callbackContext.success(result);
                    } else {
                        // A failed quality check still ends in success, with nfiq set to -1 and no
                        // durationNfiq key, so callers must test for -1 rather than rely on the
                        // error callback.
                        result.put("nfiq", -1);
                        callbackContext.success(result);
                    }

                } catch (final JSONException e) {
                    Log.d(TAG, "ERROR " + e.getMessage());
                    // The capture fields already placed in result are lost here, because only the
                    // exception message is sent back.
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

}
