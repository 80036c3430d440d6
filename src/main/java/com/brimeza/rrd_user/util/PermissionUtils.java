/*
 * Wraps the support-library runtime-permission calls: single-permission checks, scanning a
 * grant-results array, the rationale query, and turning an action code into the permissions still
 * not granted. getPermissionNeeded turns an ACTION_REQUEST_* code into the array to pass to
 * requestPermissions with a request code. checkPermissionResult then reads the grant results that
 * Android delivers to the activity's callback. Every check goes through checkPermission, and the
 * class holds no state.
 */
package com.brimeza.rrd_user.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /** 申请权限的动作 */
    public static final String EXTRA_PERMISSION_ACTION = "extra_permission_action";
    /** 通讯录权限 */
    public static final int ACTION_REQUEST_CONTRACT = 1;
    /** 摄像头权限 */
    public static final int ACTION_REQUEST_CAMERA = 2;
    /** 存储权限 */
    public static final int ACTION_REQUEST_STORAGE = 3;
    /** 拍照权限 */
    public static final int ACTION_REQUEST_TOKE_PIC = 4;
    /** 打电话权限*/
    public static final int ACTION_REQUEST_CALL_PHONE = 5;
    
    /**
     * 
     * 检查权限 Check the specified permission. 
     */
    public static boolean checkPermission(Context context, String permission) {
    	
    	// Only PERMISSION_GRANTED counts as true, so a denied permission or any other result value
    	// reads as not granted.
    	return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }
    
    /**
     * 检查权限申请结果
     * @param grantResults  权限回调结果数组
     * @return   true 代表权限授予结果中有被拒绝的，反之没有被拒绝的权限
     */
    public static boolean checkPermissionResult(int[] grantResults)
    {
    	// Stops at the first PERMISSION_DENIED. For example, {GRANTED, DENIED, GRANTED} returns
    	// true after the second entry, while an empty array returns false, meaning nothing was
    	// denied.
    	boolean hasDenied = false;
    	for (int grantResult : grantResults) {
			if(PackageManager.PERMISSION_DENIED == grantResult)
			{
				hasDenied = true;
				break;
			}
		}
    	return hasDenied;
    }
    
    

    /**
     * 用户已经拒绝权限 判断是否应该再次提示用户
     * 
     * @return
     * true 应该显示额外的提示说明
     * false 不应该显示额外的提示说明 ,需要区分是否第一次申请    应该区分弹窗标题 ， 是权限申请还是 权限引导
     */
    public static boolean shouldShowRequestPermissionRationale(Activity act, String permission) {
    	boolean rational = false;
    	// A null or finishing activity, or a null or empty permission name, returns false without
    	// calling the library, so callers see those cases as "no rationale needed".
    	if(act == null || act.isFinishing()
    			|| permission == null || "".equals(permission) )
    	{
    		return rational;
    	}
    	// The library returns true only after an earlier denial where the user did not choose
    	// "don't ask again". It returns false both on the first request and after a permanent
    	// denial, which is why the doc above says callers must tell those two apart.
    	rational = ActivityCompat.shouldShowRequestPermissionRationale(act, permission);
    	return rational;
    }
    /**
     * 检查基本权限 <pre>检查 电话/位置/存储[写] 权限</pre>
     *
     * @return true 代表检查通过全部获取授权 ，false 代表有其中一个权限没有获取到授权
     */
    public static boolean checkHasBasePermission(Context context) {

        // The base set checked here is phone state, coarse location and external-storage write. An
        // entry added to this array is required by this method as well.
        String[] permissions = new String[] {
                Manifest.permission.READ_PHONE_STATE,                   // 电话
                Manifest.permission.ACCESS_COARSE_LOCATION,             // 位置
                Manifest.permission.WRITE_EXTERNAL_STORAGE              // 存储
        };

        List<String> checkList = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionUtils.checkPermission(context, permission)) {
                checkList.add(permission);
            }
        }

        // The missing permissions are collected only to test for emptiness, so the result is true
        // exactly when all three are granted.
        return checkList.size() <= 0;
    }

    /**
     * 获得需要申请的权限
     */
    public static String[] getPermissionNeeded(Context context, int action) {
        // Stays null for any action code outside 1 to 5. Callers must therefore handle null as
        // well as an empty array, which means everything is already granted.
        String deniedPermissions[] = null;
        switch (action) {
            case PermissionUtils.ACTION_REQUEST_CONTRACT:
                deniedPermissions = getDeniedPermissions(context,
                        new String[] { Manifest.permission.READ_CONTACTS });
                break;
            case PermissionUtils.ACTION_REQUEST_CAMERA:
                deniedPermissions = getDeniedPermissions(context,
                        new String[] { Manifest.permission.CAMERA });
                break;

            case PermissionUtils.ACTION_REQUEST_STORAGE:
                deniedPermissions = getDeniedPermissions(context,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
                break;

            // Taking a photo needs both storage write and camera. The result can hold none, one or
            // both of them, in this order.
            case PermissionUtils.ACTION_REQUEST_TOKE_PIC : // 拍照
                deniedPermissions = getDeniedPermissions(context,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA });
                break;

            case PermissionUtils.ACTION_REQUEST_CALL_PHONE : // 打电话

                deniedPermissions = getDeniedPermissions(context,
                        new String[] { Manifest.permission.CALL_PHONE });
                break;
        }
        return deniedPermissions;
    }

    /**
     * 获得未授权的权限
     */
    private static String[] getDeniedPermissions(Context context, String[] permissions) {
        // Keeps the input order. For example, with camera granted and storage denied,
        // {WRITE_EXTERNAL_STORAGE, CAMERA} yields {WRITE_EXTERNAL_STORAGE}.
        List<String> permissionNeed = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionUtils.checkPermission(context, permission)) {
                permissionNeed.add(permission);
            }
        }
        return permissionNeed.toArray(new String[permissionNeed.size()]);
    }
    /**
     * 请求权限
     */
    public static void requestPermissions(Activity act, String[] permissions, int requestCode) {

        // The answer arrives later in the activity's onRequestPermissionsResult with the same
        // requestCode, where checkPermissionResult can read the grant results.
        ActivityCompat.requestPermissions(act, permissions, requestCode);
    }
}
