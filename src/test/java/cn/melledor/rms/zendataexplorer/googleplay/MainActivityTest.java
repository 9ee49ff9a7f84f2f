/*
 * Robolectric tests drive MainActivity through its Capacitor bridge. Setup registers a WebView
 * package, launches the activity from the app's launcher intent and keeps the bridge's WebView.
 * Each save test posts a saveImage message to the androidBridge JavaScript interface, drains the
 * loopers and answers any permission dialog. It then reads the plugin's reply out of the last
 * JavaScript the WebView evaluated, and uses broadcast intents to locate the file that was
 * written.
 */
package cn.melledor.rms.zendataexplorer.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity activity;
  private WebView webView;

  @Before
  public void start() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.android.webview";
    webViewPackage.versionName = "120.0.0";
    // The package is registered before launch so the shadow WebView reports an installed package
    // when the bridge starts.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    // Checks that the launcher intent resolves to MainActivity, so the test starts the app the way
    // a home screen would.
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    webView = activity.getBridge().getWebView();
  }

  @Test
  public void startsTheBridgeOnTheAppPage() {
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void savesPngAndJpegAsPngOnceGrantedAndAnswersFalseForNoImage() throws Exception {
    // Passing 0 grants the single permission request, so the later calls pass no answer and rely
    // on that grant.
    assertEquals("{\"success\":true}", saveImage(dataUrl(Bitmap.CompressFormat.PNG), 0));
    for (var format : new Bitmap.CompressFormat[] {Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.JPEG}) {
      String url = dataUrl(format);
      assertEquals("{\"success\":true}", saveImage(url));
      // Decodes the base64 payload after the comma back into the encoded image bytes.
      byte[] input = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
      var sent = shadowOf(app).getBroadcastIntents();
      // The newest broadcast's data URI points at the saved image, and the content resolver reads
      // its stored bytes.
      byte[] saved = app.getContentResolver().openInputStream(sent.get(sent.size() - 1).getData()).readAllBytes();
      // Bytes 1 to 3 of every PNG signature spell "PNG", so the JPEG input must have been
      // re-encoded.
      assertEquals("PNG", new String(saved, 1, 3));
      assertTrue(BitmapFactory.decodeByteArray(input, 0, input.length).sameAs(BitmapFactory.decodeByteArray(saved, 0, saved.length)));
    }
    assertEquals("{\"success\":false}", saveImage("data:image/jpg;base64,/9j/4A=="));
    assertEquals("{\"success\":false}", saveImage("data:image/png;base64,AAAA"));
    // Three broadcasts come from the granted save and the two loop saves; the two undecodable
    // images add none.
    assertEquals(3, shadowOf(app).getBroadcastIntents().size());
  }

  @Test
  public void answersNoPermissionWhenTheUserDenies() {
    assertEquals("{\"success\":false,\"error\":\"No permission.\"}", saveImage(dataUrl(Bitmap.CompressFormat.PNG), -1));
  }

  private static String dataUrl(Bitmap.CompressFormat format) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // A 2x1 ARGB bitmap holding one opaque blue pixel and one opaque white pixel (-1 is
    // 0xffffffff).
    Bitmap.createBitmap(new int[] {0xff0000ff, -1}, 2, 1, Bitmap.Config.ARGB_8888).compress(format, 100, bytes);
    // NO_WRAP keeps the base64 text on one line, so it can sit inside the JSON string unescaped.
    return "data:image/" + format.name().toLowerCase() + ";base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
  }

  // Calls saveImage as the page does, answers the dialog (0 grant, -1 deny), returns the answer.
  private String saveImage(String data, int... userAnswer) {
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"1\",\"pluginId\":\"ImageSaver\",\"methodName\":\"saveImage\",\"options\":{\"data\":\"" + data + "\"}}");
    // Every looper is idled so that work posted off the main thread finishes before the permission
    // request is read.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
    for (int result : userAnswer) {
      var asked = shadowOf(activity).getLastRequestedPermission();
      if (result == 0) {
        shadowOf(app).grantPermissions(asked.requestedPermissions);
      }
      // The result is repeated for two entries because the callback expects one grant result per
      // requested permission.
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result, result});
    }
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // Skips the 7 characters of "data": and drops the script's last two characters, leaving the
    // JSON object the plugin answered with.
    return js.substring(js.indexOf("\"data\":") + 7, js.length() - 2);
  }
}
