/*
 * Robolectric tests that drive a MainActivity through its WebView's chrome client, the JavaScript
 * bridge, key events and activity results, then read back what the shadows recorded. Each test
 * gets a freshly built activity. File-chooser tests route the page's callback value into a shared
 * field, so each assertion sees the last value the activity handed back.
 */
package com.ralnolin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;
    /**
     * Last value the activity passed to the file-chooser callback, which may be null.
     */
    private Uri[] received;

    @Before
    public void start() {
        // setup() runs the lifecycle through resume, so the first page load and the bridge are
        // already in place; the content view is expected to be the WebView itself.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) shadowOf(activity).getContentView();
        page = shadowOf(webView);
    }

    @Test
    public void launcherStartsPortalPageWithBridgeAndLoadingDialog() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.ralnolin");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("https://portal.example:8899/wdlc-app-guide", page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(page.getJavascriptInterface("android"));

        // Mid-way progress should show a dialog, taken here as the latest one, and full progress
        // should dismiss it.
        page.getWebChromeClient().onProgressChanged(webView, 40);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        page.getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(loading.isShowing());
    }

    @Test
    public void backOnHomeRouteAsksForSecondPressElsewhereGoesBackInPage() {
        // On the start route the first back press is consumed and only warns with a toast.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出" + activity.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());

        // The shadow records loadUrl, so the activity now sees a non-home hash route; back must
        // then call the page's own back function instead of leaving.
        webView.loadUrl("https://portal.example:8899/wdlc-fourq-app/#/detail");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:appGoBackBtn()", page.getLastLoadedUrl());
    }

    @Test
    public void imageInputOffersGalleryAndCameraAndReturnsTheChosenUri() {
        Intent chooser = chooseFile("image/*");
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The camera capture is offered as an extra initial intent beside the gallery pick.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0]);
        // A chosen image is also expected to trigger a media scanner broadcast.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    }

    @Test
    public void imageResultWithoutUriReturnsTheCaptureFile() {
        Intent chooser = chooseFile("image/*");
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        String captureName = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // The capture file name is the prefix, then 8 digits, an underscore, 6 digits and .jpg.
        assertTrue(captureName.matches("AAA_LX_IMG_\\d{8}_\\d{6}\\.jpg"));

        // With RESULT_OK but no data Uri, the activity falls back to the capture file, exposed as
        // a content Uri through the file provider authority.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals("content", received[0].getScheme());
        assertEquals("com.ralnolin.jmsdemo.fileprovider", received[0].getAuthority());
        assertTrue(received[0].getPath().endsWith("/" + captureName));

        chooser = chooseFile("image/*");
        capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // A null result Intent takes the same fallback; a new chooser is opened so a fresh capture
        // Uri is compared.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), received[0]);
    }

    @Test
    public void cancelledPickHandsNullAndALateResultShowsError() {
        Intent chooser = chooseFile("image/*");
        // Preset to a non-null array so that the null check proves the callback really was called
        // with null, not skipped.
        received = new Uri[0];
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received);

        // A late result for code 10001, arriving after the callback was already answered, must
        // produce the error toast instead of a crash.
        activity.onActivityResult(10001, Activity.RESULT_OK, null);
        assertEquals("发生错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoInputStartsCaptureOtherInputsTheFilePicker() {
        // Video opens the recorder directly with no chooser; any other accept type falls back to a
        // picker for every MIME type.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, chooseFile("video/*").getAction());
        Intent picker = chooseFile(".pdf");
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
    }

    @Test
    public void qrCodeAsksPermissionsScansAndHandsQuotedTextToPage() throws Exception {
        Object bridge = page.getJavascriptInterface("android");
        // The bridge's class is not known at compile time, so the method is looked up by
        // reflection; setAccessible covers a non-public class.
        Method qrCode = bridge.getClass().getMethod("qrCode");
        qrCode.setAccessible(true);
        qrCode.invoke(bridge);

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10000, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Even while permissions are pending, the activity is expected to start an activity for
        // result with the same code 10000; this takes that entry off the queue.
        assertEquals(10000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Granting in the shadow app makes the second qrCode call find nothing missing and go
        // straight to the scanner.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(10000, asked.requestedPermissions, new int[]{0, 0, 0});
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        qrCode.invoke(bridge);
        assertEquals(scanner.getComponent(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());

        // A cancelled scan must not evaluate any JavaScript.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_CANCELED, null);
        assertNull(page.getLastEvaluatedJavascript());
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("codedContent", "say \"hi\""));
        // The text is escaped and quoted: the content say "hi" becomes result("say \"hi\""), with
        // inner quotes backslash-escaped.
        assertEquals("result(\"say \\\"hi\\\"\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void deniedPermissionShowsSettingsDialogThatCannotBeCancelled() {
        String[] asked = {Manifest.permission.CAMERA};
        // All grants: no dialog is shown.
        activity.onRequestPermissionsResult(10000, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One denial is enough to show the dialog; it cannot be cancelled, so the user must press
        // the 设置 button.
        activity.onRequestPermissionsResult(10000, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("设置", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    private Intent chooseFile(String acceptType) {
        // Stores whatever the activity answers, including null, into received.
        ValueCallback<Uri[]> callback = value -> received = value;
        // Only the accept type varies; createIntent returns null, so the activity must build its
        // own intent rather than rely on the params.
        page.getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{acceptType}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // Returns the intent the activity started for result, which tests feed back through
        // receiveResult.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }
}
