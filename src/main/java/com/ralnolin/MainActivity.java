/*
 * Hosts one WebView page and connects it to native camera, file picking and QR scanning. onCreate
 * builds the WebView, adds a ChromeClient for load progress and file inputs and exposes
 * jsInteration to page script as "android", then loads the start page. A page file input reaches
 * onShowFileChooser, which stores the callback and launches a picker under IMAGE_CODE;
 * onActivityResult passes the result to chooseAbove, which answers and clears that callback. The
 * page's qrCode call opens the scanner, either at once or from onRequestPermissionsResult, and the
 * scanned text is handed back to the page's result function.
 */
package com.ralnolin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.ralnolin.utils.L;
import com.ralnolin.utils.Permission;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Time in milliseconds of the last home-route back press that showed the exit toast; starting
     * at 0 means the first press is always more than 2000 ms later.
     */
    private long exitTime = 0;
    /**
     * Shared progress dialog, created by ChromeClient.onProgressChanged and reused while it is
     * still showing.
     */
    ProgressDialog myDialog = null;
    private WebView webview;

    /**
     * File URI set by takeImage and takeVideo for the camera to write to; chooseAbove returns it
     * when the result intent is null, and updatePhotos scans it.
     */
    private Uri imageUri;

    /**
     * Pending file-chooser callback from onShowFileChooser; chooseAbove answers it and sets it to
     * null, so a non-null value means a request is still open.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * One request code shared by takeImage, takeVideo and takeFile, so onActivityResult sends all
     * three results to chooseAbove.
     */
    private int IMAGE_CODE = 10001;
    /**
     * Absolute path of the last takeImage target, used by chooseAbove when a result intent carries
     * no data URI.
     */
    private String realFile = "";

    private int REQUEST_CODE_SCAN = 111;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is built in code and becomes the whole content view at the end of onCreate.
        webview = new WebView(this);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webview.setWebViewClient(new WebViewClient());

        settings.setDomStorageEnabled(true);  // 开启 DOM storage API 功能，本地存储
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  //支持通过JS打开新窗口
        webview.getSettings().setAllowFileAccess(true); //设置可以访问文件

        // Page script reaches jsInteration as window.android; only its @JavascriptInterface
        // methods, here qrCode, can be called.
        webview.addJavascriptInterface(new jsInteration(), "android");

        // Without this client the default WebChromeClient would not open file choosers, so
        // onShowFileChooser would never reach takeImage, takeVideo or takeFile.
        webview.setWebChromeClient(new ChromeClient());
        webview.loadUrl("https://portal.example:8899/wdlc-app-guide");
        setContentView(webview);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true below keeps the default back handling from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String Url = webview.getUrl();
            if(Url==null || Url.equals("")){
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                this.finish();
            }
            // Home routes are matched by substring. Example: a press at 10000 ms with exitTime 0
            // shows the toast and stores 10000; a press at 11500 ms differs by 1500, not over
            // 2000, so the app exits; at 12500 ms the toast would show again.
            if (Url.contains("/wdlc-app-guide")
                    || Url.contains("/wdlc-soybean-app")
                    || Url.contains("wdlc-fourq-app/#/homePublic")
                    || Url.contains("lzx-agri-trace-app/#/")
                ) {
                // 说明路由在主页，进行退出处理
                if (System.currentTimeMillis() - exitTime > 2000){
                    Toast.makeText(MainActivity.this,
                            "再按一次退出" + this.getString(R.string.app_name), Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                }else {
                    this.finish();
                    System.exit(0);
                }
            } else {
                // 说明当前路由不在主页，进行路由返回
                webview.loadUrl("javascript:appGoBackBtn()");
            }
            return true; // 已经处理
        }
        return super.onKeyDown(keyCode,event);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If no callback is pending, the result is dropped and only the error toast is shown.
        if (requestCode == IMAGE_CODE) {
            if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, data);
            } else {
                Toast.makeText(this, "发生错误", Toast.LENGTH_SHORT).show();
            }
        }
        // 处理扫描结果（传给网页）
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra("codedContent");
                // 扫描内容作为转义后的字符串常量传入，避免被当作脚本执行
                String js = "result(" + JSONObject.quote(String.valueOf(content)) + ")";
                webview.evaluateJavascript(js, null);
            }
        }
    }

    /**
     * 将拍摄或选择的结果回传给网页
     */
    private void chooseAbove(int resultCode, Intent data) {
        L.e("调用chooseBelow方法"+resultCode);
        // A null data URI with a non-null intent gets a FileProvider content URI for realFile; a
        // null intent gets imageUri; a non-OK result passes null, which tells the WebView the
        // choice was cancelled.
        if (RESULT_OK == resultCode) {
            // The scan broadcast is sent for every OK result, including gallery and file picks,
            // always for imageUri.
            updatePhotos();
            if(data!=null) {
                Uri result = data.getData();
                if (result != null) {
                    L.e(result.toString());
                    Uri uri[] = new Uri[1];
                    uri[0] = result;
                    L.e("不为空");
                    mUploadCallbackAboveL.onReceiveValue(uri);
                }else {
                    L.e("空" + imageUri.toString());
                    // The authority string has to match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    Uri realUri = FileProvider.getUriForFile(this, "com.ralnolin.jmsdemo.fileprovider",  new File(realFile));
                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{realUri});
                }
            }
            else{
                L.e("自定义结果：" + imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        // Clearing the field makes a later stray IMAGE_CODE result fall into the toast branch of
        // onActivityResult.
        mUploadCallbackAboveL = null;
    }

    // 更新相册
    private void updatePhotos() {
        // Asks the media scanner to index the file at imageUri so a new capture shows up in the
        // gallery.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }


    /**
     * 获取图片
     */
    private void takeImage() {

        // The stamp has one-second resolution, so two captures in the same second get the same
        // file name.
        String timeStamp = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)).toString();
        String fileName = "AAA_LX_IMG_" + timeStamp + ".jpg";
        fileName = Environment.DIRECTORY_PICTURES + File.separator + fileName;
        // The result is external storage root, then the Pictures folder, then AAA_LX_IMG_ plus
        // stamp plus .jpg.
        String filePath = Environment.getExternalStorageDirectory() +File.separator+ fileName;
        realFile = filePath;
        L.e(filePath);

        imageUri = Uri.fromFile(new File(filePath));

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra("android.intent.extras.CAMERA_FACING", 0);
        captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // 选择图片的意图
        Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // 创建选择按钮
        Intent chooserIntent = Intent.createChooser(intent2, "选择图片");
        // 传递附加项（添加拍照按钮）
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
        //赋予临时读取权限
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(chooserIntent, IMAGE_CODE);
    }

    /**
     * 录视频
     */
    private void takeVideo() {
        // Same Pictures folder and name pattern as takeImage, ending in .mp4, but realFile is left
        // unchanged.
        String filePath = Environment.getExternalStorageDirectory() +
                File.separator + Environment.DIRECTORY_PICTURES + File.separator;
        String timeStamp = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)).toString();
        String fileName = "AAA_LX_IMG_" + timeStamp + ".mp4";

        imageUri = Uri.fromFile(new File(filePath + fileName));

        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10); //设置录制时长-10秒
        captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); //设置录制视频质量-0相对较低，1质量较高
        captureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        Intent chooserIntent = Intent.createChooser(intent2, "选择视频");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
        // The recorder, limited to 10 seconds, writes to imageUri; if it returns no intent,
        // chooseAbove returns imageUri.
        startActivityForResult(captureIntent, IMAGE_CODE);
    }

    /**
     * 选择文件
     */
    private void takeFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");//设置类型
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, IMAGE_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the request code from Permission is handled here; other codes go only to the
        // superclass.
        if (requestCode == Permission.REQUEST_CODE) {
            //获取请求权限后的结果
            boolean isAllGranted = true;
            // One denied entry is enough to show the dialog; an empty grantResults leaves
            // isAllGranted true, but the length check below then keeps the scanner closed.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }

            //如果有权限被拒绝
            if (!isAllGranted) {
                //给出提示框
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("当前应用缺少必要权限。请点击\"设置\"-\"权限\"-打开所需权限。");
                //是否取消
                builder.setCancelable(false);
                //添加按钮：设置权限
                builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //启动应用设置页
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                        finish();
                        System.exit(0);
                    }
                });
                //显示提示框
                builder.show();
            } else if (grantResults.length > 0) {
                // 权限已全部授予，打开扫描页
                startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_CODE_SCAN);
            }
        }
    }



    /** 网页加载进度与文件选择 */
    private class ChromeClient extends WebChromeClient {


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // A dialog is shown only when none is showing, so repeated progress events below 100
            // reuse it; at 100 it is dismissed.
            if (newProgress < 100) {
                if(myDialog == null || !myDialog.isShowing()){
                    myDialog = ProgressDialog.show(MainActivity.this,"加载中,请稍后..", "加载中,请稍后..", true, true);
                }
            }
            if(newProgress ==100 && myDialog != null){
                myDialog.dismiss();
            }
        }


        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            String[] acceptType = fileChooserParams.getAcceptTypes();
            L.e(acceptType[0]);
            String type = acceptType[0];
            // Stored before any picker starts so chooseAbove can answer it when the result
            // arrives.
            mUploadCallbackAboveL = filePathCallback;
            // 按类型调用拍照、录像或文件选择
            if (type.indexOf("image") >= 0) {
                //拍照或者从图库中选择
                takeImage();
            } else if (type.indexOf("video") >= 0) {
                //录视频
                takeVideo();
            } else {
                //文件
                takeFile();
            }
            // Returning true tells the WebView this code will answer filePathCallback itself.
            return true;
        }
    }

    /** JS交互 */
    private class jsInteration  {
        /**
         * Called from page script; the scan result comes back through onActivityResult under
         * REQUEST_CODE_SCAN.
         */
        @JavascriptInterface
        public void qrCode() {
            //申请文件读写与相机权限
            boolean granted = Permission.startPermission(MainActivity.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,  Manifest.permission.CAMERA});

            // The scanner starts here only when every permission is already granted; otherwise
            // onRequestPermissionsResult starts it once the user grants them.
            if (granted) {
                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SCAN);
            }
        }
    }

}
