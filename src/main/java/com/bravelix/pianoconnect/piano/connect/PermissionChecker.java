/*
 * Requests the Bluetooth or location runtime permissions the app needs to find the piano, and
 * offers helper dialogs that explain each permission. checkPermission gathers every ungranted
 * permission through addPermission, which both tests a permission and records it. On API 31 and
 * above it checks the two Bluetooth permissions; below that it checks fine and coarse location. A
 * persisted Hawk flag, CHECKPERMISSION, is set on the first request, so later calls neither show
 * the explanation dialog nor ask again. The host activity must forward its result callback to
 * onRequestPermissionsResult, which shows a toast when a permission was denied.
 */
package com.bravelix.pianoconnect.piano.connect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.orhanobut.hawk.Hawk;
import com.yaoxiaowen.download.utils.ToastUtils;
import com.bravelix.pianoconnect.R;
import com.bravelix.pianoconnect.piano.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker {
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so results
     * that belong to other requests are ignored.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    private final Activity mActivity;

    public PermissionChecker(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Returns true only when grantResults is non-empty and every entry is PERMISSION_GRANTED; for
     * example, {GRANTED, DENIED} gives false.
     */
    private boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查应用使用到的所有权限
     */
    public boolean checkPermission() {
        // permissionsNeeded holds labels that only decide whether anything is missing, while
        // permissionsList holds the permission strings that are actually requested.
        List<String> permissionsNeeded = new ArrayList<>();//未授权权限Name
        List<String> permissionsList = new ArrayList<>();//未授权权限
        if (Build.VERSION.SDK_INT >= 31) {
            if (!addPermission(permissionsList, Manifest.permission.BLUETOOTH_CONNECT))
                permissionsNeeded.add("连接蓝牙");

            if (!addPermission(permissionsList, Manifest.permission.BLUETOOTH_SCAN))
                permissionsNeeded.add("扫描蓝牙");
            // The explanation dialog is built only before the first request, that is, while the
            // stored flag is still false and at least one labelled permission is missing.
            if (!Hawk.get("CHECKPERMISSION",false)&& permissionsNeeded.size() > 0) {
                AlertDialog dialog = showFindAndConnectPermissionDialog2(mActivity);
                // A background thread waits three seconds and then dismisses the dialog on the UI
                // thread, where dialog calls must run. An interrupt skips the dismissal.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3 * 1000);
                            mActivity.runOnUiThread(() -> dialog.dismiss());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
        } else {
            if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
                permissionsNeeded.add("定位");
            // A missing coarse location permission is requested together with fine location, but
            // it adds no label. If coarse location alone is missing, neither the dialog nor the
            // request is triggered.
            addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!Hawk.get("CHECKPERMISSION",false)&&permissionsNeeded.size() > 0) {
                AlertDialog dialog = showLocationPermissionDialog2(mActivity);
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3 * 1000);
                            mActivity.runOnUiThread(() -> dialog.dismiss());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
        }
        // The flag is stored before the request, so the system prompt is issued at most once while
        // the Hawk value persists. The array is sized to permissionsList, so toArray fills it in
        // place.
        if (permissionsNeeded.size() > 0 && !Hawk.get("CHECKPERMISSION",false)) {
            Hawk.put("CHECKPERMISSION",true);
            String[] requestArray = new String[permissionsList.size()];
            mActivity.requestPermissions(permissionsList.toArray(requestArray),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
        // The return value is true in every case and does not reflect the permission state.
        return true;
    }

    /**
     * Returns true if the permission is already granted. Otherwise it appends the permission to
     * permissionsList and returns false, and the caller uses that result to add a label.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            return false;
        } else
            return true;
    }

    /**
     * 请求权限回调
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Both conditions must hold: a different request code, or a result where everything was
        // granted, shows nothing.
        if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS == requestCode && !verifyPermissions(grantResults)) {
            ToastUtils.showToast(mActivity, "some permissions denied");
        }
    }

    /**
     * 打开应用详情设置
     */
    public void getAppDetailSettingIntent(Context context) {
        // Opens this app's system settings page through a package: URI. NEW_TASK lets the activity
        // start from a Context that is not an activity.
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(localIntent);
    }

    /**
     * 媒体权限说明弹窗
     */
    public static AlertDialog showStorePermissionDialog(Context context) {
        // Each dialog helper builds the same top-dialog layout through DialogUtils, fills in its
        // title and scenario text views, makes it cancelable and returns it.
        DialogUtils dialogUtils = new DialogUtils(context);
        AlertDialog dialog = dialogUtils.initTopDialog(R.layout.layout_permission_tip);
        ((TextView) dialogUtils.getView(R.id.tip_title)).setText("媒体访问权限使用说明：");
        ((TextView) dialogUtils.getView(R.id.permission_changjing)).setText("从本地相册上传图片等场景");
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 相机权限说明弹窗
     */
    public static AlertDialog showCameraPermissionDialog2(Context context) {
        DialogUtils dialogUtils = new DialogUtils(context);
        AlertDialog dialog = dialogUtils.initTopDialog(R.layout.layout_permission_tip);
        ((TextView) dialogUtils.getView(R.id.tip_title)).setText("相机权限使用说明：");
        ((TextView) dialogUtils.getView(R.id.permission_changjing)).setText("采集实时画面用于拍照录像等场景");
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 定位权限说明弹窗
     */
    public static AlertDialog showLocationPermissionDialog2(Context context) {
        // checkPermission uses this dialog below API 31.
        DialogUtils dialogUtils = new DialogUtils(context);
        AlertDialog dialog = dialogUtils.initTopDialog(R.layout.layout_permission_tip);
        ((TextView) dialogUtils.getView(R.id.tip_title)).setText("位置权限使用说明：");
        ((TextView) dialogUtils.getView(R.id.permission_changjing)).setText("搜索智能钢琴蓝牙需要使用到位置权限");
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 查找和连接附近设备权限说明弹窗
     */
    public static AlertDialog showFindAndConnectPermissionDialog2(Context context) {
        // checkPermission uses this dialog on API 31 and above.
        DialogUtils dialogUtils = new DialogUtils(context);
        AlertDialog dialog = dialogUtils.initTopDialog(R.layout.layout_permission_tip);
        ((TextView) dialogUtils.getView(R.id.tip_title)).setText("查找连接附近设备权限使用说明：");
        ((TextView) dialogUtils.getView(R.id.permission_changjing)).setText("搜索智能钢琴蓝牙需要使用到该权限");
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 存储权限说明弹窗
     */
    public static AlertDialog showPermissionDialog3(Context context) {
        DialogUtils dialogUtils = new DialogUtils(context);
        AlertDialog dialog = dialogUtils.initTopDialog(R.layout.layout_permission_tip);
        ((TextView) dialogUtils.getView(R.id.tip_title)).setText("存储空间权限使用说明：");
        ((TextView) dialogUtils.getView(R.id.permission_changjing)).setText("需要存储空间权限才能访问媒体文件");
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 综合权限说明弹窗
     */
    public static AlertDialog showPermissionDialog4(Context context) {
        DialogUtils dialogUtils = new DialogUtils(context);
        AlertDialog dialog = dialogUtils.initTopDialog(R.layout.layout_permission_tip);
        ((TextView) dialogUtils.getView(R.id.tip_title)).setText("权限使用说明：");
        ((TextView) dialogUtils.getView(R.id.permission_changjing)).setText("该功能需要存储空间，摄像头，麦克风等权限");
        dialog.setCancelable(true);
        return dialog;
    }
}
