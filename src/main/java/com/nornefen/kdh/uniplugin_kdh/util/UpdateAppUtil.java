/*
 * Provides stateless static helpers for in-app updates: numeric comparison of dotted version
 * strings, a check that a file parses as an Android package, launching the system installer for
 * that file, and Chinese text for DownloadManager failure and pause codes. No method shares state
 * with another. Errors are logged under one tag and reach callers only as a false result or a
 * silent return.
 */
package com.nornefen.kdh.uniplugin_kdh.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class UpdateAppUtil {
    /**
     * Returns true only when newVersion is higher than version. Segments are compared as integers
     * from the left, and the first unequal pair decides. When all shared segments are equal, the
     * string with more segments counts as newer. For example, ("1.9", "1.10") gives true because
     * 10 > 9, ("1.2", "1.2.0") gives true on length, and ("1.2.1", "1.2") gives false. A null
     * argument gives false.
     */
    public static boolean isNeedUpdate(String version,String newVersion){
        if(version==null||newVersion==null){
            return false;
        }
        try {
            // The dot is escaped because split takes a regular expression, in which a bare dot
            // matches any character.
            String[] oldVersion = version.split("\\.");
            String[] newVersionArr = newVersion.split("\\.");
            int minLength=Math.min(oldVersion.length,newVersionArr.length);
            for(int i=0;i<minLength;i++){
                int oldVersionInt=Integer.parseInt(oldVersion[i]);
                int newVersionInt=Integer.parseInt(newVersionArr[i]);
                if(newVersionInt>oldVersionInt){
                    return true;
                }else if(newVersionInt<oldVersionInt){
                    return false;
                }
            }
            return newVersionArr.length>oldVersion.length;
        } catch (Exception e) {
            // A segment that is not a plain integer, such as "2-beta", makes parseInt throw
            // NumberFormatException, which is logged and treated as no update.
            android.util.Log.e("KDH_Radio", "版本号比较失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 验证APK文件是否有效（检查能否解析出包信息）
     * @param context 上下文
     * @param apkFile APK文件
     * @return 是否有效
     */
    public static boolean isValidApkFile(Context context, File apkFile) {
        try {
            // A null result from getPackageArchiveInfo, meaning the file did not parse, counts as
            // invalid, and so does any exception.
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(
                apkFile.getAbsolutePath(), 
                PackageManager.GET_ACTIVITIES
            );
            return packageInfo != null;
        } catch (Exception e) {
            android.util.Log.e("KDH_Radio", "验证APK文件失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 安装APK文件
     * @param context 上下文
     * @param apkFile APK文件
     */
    public static void installApk(Context context, File apkFile) {
        // 检查文件是否存在
        if (!apkFile.exists()) {
            // Checks run in order: the file must exist, then have a positive length, then on API
            // 26+ the app must hold install permission, and only then is the installer launched.
            // Nothing is returned, so the outcome shows only in the log.
            android.util.Log.e("KDH_Radio", "APK文件不存在");
            return;
        }
        
        // 检查文件大小（简单检查，防止文件损坏）
        long fileSize = apkFile.length();
        if (fileSize <= 0) {
            android.util.Log.e("KDH_Radio", "APK文件大小异常: " + fileSize + " bytes");
            return;
        }
        
        android.util.Log.e("KDH_Radio", "准备安装APK，文件大小: " + fileSize + " bytes");
        
        // Android 8.0+ 检查安装未知来源应用权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls exists only from API 26, hence the guard. Without the
            // permission the user is sent to this app's unknown-sources settings page and nothing
            // installs, so installApk must be called again once access is granted.
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                android.util.Log.e("KDH_Radio", "没有安装未知来源应用的权限，跳转到设置页面");
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        }
        
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Other apps cannot open this app's file path, so the file is shared as a content URI.
            // If no declared FileProvider covers this authority and path, getUriForFile throws,
            // and the catch below logs it.
            Uri uri = FileProvider.getUriForFile(
                context, 
                context.getPackageName() + ".fileprovider", 
                apkFile
            );
            android.util.Log.e("KDH_Radio", "FileProvider URI: " + uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // 尝试启动安装界面
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                android.util.Log.e("KDH_Radio", "安装界面启动成功");
            } else {
                android.util.Log.e("KDH_Radio", "没有找到可以处理APK安装的应用");
            }
        } catch (Exception e) {
            android.util.Log.e("KDH_Radio", "安装APK失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 获取下载失败原因描述
     * @param reason 失败原因代码
     * @return 失败原因描述
     */
    public static String getDownloadFailedReason(int reason) {
        // Codes outside the listed constants, such as an HTTP status, fall to the default and are
        // echoed, so 404 becomes "错误代码: 404".
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "无法恢复下载";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "未找到存储设备";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "文件已存在";
            case DownloadManager.ERROR_FILE_ERROR:
                return "文件错误";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "HTTP数据错误";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "存储空间不足";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "重定向次数过多";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "未处理的HTTP代码";
            case DownloadManager.ERROR_UNKNOWN:
                return "未知错误";
            default:
                return "错误代码: " + reason;
        }
    }
    
    /**
     * 获取下载暂停原因描述
     * @param reason 暂停原因代码
     * @return 暂停原因描述
     */
    public static String getDownloadPausedReason(int reason) {
        switch (reason) {
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                return "等待WiFi连接";
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                return "等待网络连接";
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                return "等待重试";
            case DownloadManager.PAUSED_UNKNOWN:
                return "未知原因";
            default:
                return "暂停原因: " + reason;
        }
    }
}
