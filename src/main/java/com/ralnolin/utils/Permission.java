/*
 * Checks each requested runtime permission and asks the system only for the ones not yet granted.
 * The caller can go ahead at once, or wait for the grant result under the shared request code.
 */
package com.ralnolin.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** 运行时权限申请；结果由 MainActivity.onRequestPermissionsResult 按请求码 10000 处理；返回是否已全部授予 */
public class Permission {
    public static final int REQUEST_CODE = 10000;

    public static boolean startPermission(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
        // False means a request is now pending. An empty array requests nothing and yields true.
        return missing.isEmpty();
    }
}
