/*
 * Tests the plugin registered as Credence by running it through a real PluginManager built from
 * plugin.xml, with a mocked web view that captures each result the plugin sends back. Each test
 * builds its own PluginManager in setUp and walks the device steps in order: connect, then open,
 * then grab. placeFinger puts a PNG on disk and names it in a system property, which the SDK stub
 * reads as the finger on the sensor. The property is cleared after every test.
 */
package io.calmeto.cordova.credence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * Runs each action as a Cordova app does: PluginManager, with the entries that plugin.xml registers,
 * creates the plugin and hands it the call; the result is what the web view receives.
 */
@RunWith(RobolectricTestRunner.class)
public class CredenceTest {
    /**
     * Every result the plugin sends lands on this mock, and exec reads it back from there.
     */
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private PluginManager pluginManager;

    @Before
    public void setUp() throws Exception {
        // The plugin.xml in the working directory supplies the plugin entries, so the tests use
        // the same service name and class that an app would register.
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(new AppCompatActivity()),
                config.getPluginEntries());
    }

    @After
    public void liftFinger() {
        // Without clearing, a finger placed in one test would still be on the sensor in the next,
        // and grabWithNoFingerFails would no longer see an empty sensor.
        System.clearProperty("credence.fingerprint");
    }

    /**
     * The result must be sent before pluginManager.exec returns. verify expects exactly one
     * sendPluginResult for callback id Credence1, and clearInvocations resets the count so that
     * the next exec checks only its own result.
     */
    private PluginResult exec(String action, String rawArgs) {
        pluginManager.exec("Credence", action, "Credence1", rawArgs);
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        verify(webView).sendPluginResult(result.capture(), eq("Credence1"));
        clearInvocations(webView);
        return result.getValue();
    }

    private JSONObject answer(PluginResult.Status status, String action, String rawArgs) throws Exception {
        PluginResult result = exec(action, rawArgs);
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /** Puts on the sensor a finger whose ridges and valleys alternate between two grey levels. */
    private static Bitmap placeFinger(int ridge, int valley) throws IOException {
        // This draws a 16 by 16 image of vertical stripes: even columns get the ridge grey and odd
        // columns the valley grey.
        Bitmap finger = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                int grey = (x % 2 == 0) ? ridge : valley;
                finger.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        // PNG is lossless, so the image the plugin returns can be compared pixel for pixel with
        // the bitmap returned here.
        File file = File.createTempFile("finger", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            finger.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("credence.fingerprint", file.getPath());
        return finger;
    }

    @Test
    public void connectStartsTheSdkOnce() throws Exception {
        // Only the first connect reports the versions and the Build product and device.
        JSONObject first = answer(PluginResult.Status.OK, "connect", "[]");
        assertTrue(first.getBoolean("initialized"));
        assertFalse(first.getString("sdkVersion").isEmpty());
        assertFalse(first.getString("requiredVersion").isEmpty());
        assertEquals(Build.PRODUCT, first.getString("productName"));
        assertEquals(Build.DEVICE, first.getString("deviceId"));

        // A second connect answers with the initialized flag alone, and it must match this exact
        // JSON.
        assertEquals("{\"initialized\":true}", answer(PluginResult.Status.OK, "connect", "[]").toString());
    }

    @Test
    public void openAfterConnectOpensTheReader() throws Exception {
        answer(PluginResult.Status.OK, "connect", "[]");
        assertEquals("{\"opened\":true}", answer(PluginResult.Status.OK, "open", "[]").toString());
    }

    @Test
    public void grabAnswersWithThePngOfTheFinger() throws Exception {
        answer(PluginResult.Status.OK, "connect", "[]");
        answer(PluginResult.Status.OK, "open", "[]");
        Bitmap finger = placeFinger(0, 255);

        // The single argument is the quality flag; with false, no nfiq is returned.
        JSONObject grabbed = answer(PluginResult.Status.OK, "grab", "[false]");
        assertTrue(grabbed.getBoolean("captured"));
        assertEquals("FINGER_PNG", grabbed.getString("format"));
        byte[] png = Base64.decode(grabbed.getString("data"), Base64.DEFAULT);
        assertTrue(finger.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
        assertTrue(grabbed.getLong("duration") >= 0);
        assertFalse(grabbed.has("nfiq"));
    }

    @Test
    public void grabWithQualityScoresTheImage() throws Exception {
        answer(PluginResult.Status.OK, "connect", "[]");
        answer(PluginResult.Status.OK, "open", "[]");
        placeFinger(0, 255);
        // With stripes of 0 and 255 the mean is 127.5 and the deviation is 127.5. 127.5 divided by
        // 16 truncates to 7, which is capped at 4, so the score is 5 minus 4, which is 1.
        JSONObject sharp = answer(PluginResult.Status.OK, "grab", "[true]");
        assertEquals(1, sharp.getInt("nfiq"));
        assertTrue(sharp.getLong("durationNfiq") >= 0);

        placeFinger(128, 128);
        // A finger of one grey level still counts as captured, but it has no spread, so nfiq is
        // -1. The string "true" is also taken as the flag.
        JSONObject blank = answer(PluginResult.Status.OK, "grab", "[\"true\"]");
        assertTrue(blank.getBoolean("captured"));
        assertEquals(-1, blank.getInt("nfiq"));
    }

    @Test
    public void stepsOutOfOrderFail() throws Exception {
        // Opening before connecting fails with code FAIL and carries the stub's hint.
        JSONObject notConnected = answer(PluginResult.Status.ERROR, "open", "[]");
        assertFalse(notConnected.getBoolean("opened"));
        assertEquals("FAIL", notConnected.getString("code"));
        assertTrue(notConnected.has("hint"));

        answer(PluginResult.Status.OK, "connect", "[]");
        placeFinger(0, 255);
        // Even with a finger on the sensor, a grab fails while the reader is not open.
        JSONObject notOpen = answer(PluginResult.Status.ERROR, "grab", "[false]");
        assertFalse(notOpen.getBoolean("captured"));
        assertEquals("FAIL", notOpen.getString("code"));
    }

    @Test
    public void grabWithNoFingerFails() throws Exception {
        answer(PluginResult.Status.OK, "connect", "[]");
        answer(PluginResult.Status.OK, "open", "[]");
        // No finger was placed, so the property is unset and the stub has no image to return.
        JSONObject noFinger = answer(PluginResult.Status.ERROR, "grab", "[false]");
        assertFalse(noFinger.getBoolean("captured"));
        assertEquals("FAIL", noFinger.getString("code"));
        assertTrue(noFinger.has("error"));
    }

    @Test
    public void badCallsAreRefusedByCordova() {
        // An unknown action, a missing flag, or a flag string other than true or false each get a
        // status set by Cordova instead of a plugin answer.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("scan", "[]").getStatus());
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("grab", "[]").getStatus());
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("grab", "[\"maybe\"]").getStatus());
    }
}
