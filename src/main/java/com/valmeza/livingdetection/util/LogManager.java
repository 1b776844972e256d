/*
 * Keeps two static settings, the upload switch set by init and the business id set by
 * setBusinessId, and upLog reads both on each call. init also prepares MyLog with the context, and
 * upLog writes each error there.
 */
package com.valmeza.livingdetection.util;

import android.content.Context;

/**
 * 错误日志：记录到 MyLog，开启上传时再用 MyLog 的上传接口上传日志
 */
public class LogManager {
    private static final LogManager instance = new LogManager();
    private static boolean isUpload = false;
    private static String businessId = "";

    public static LogManager getInstance() {
        return instance;
    }

    /**
     * @param isUpload 出错时是否上传日志
     */
    public static void init(Context context, boolean isUpload) {
        MyLog.init(context);
        LogManager.isUpload = isUpload;
    }

    /**
     * 日志关联的业务 ID（当前 token）
     */
    public static void setBusinessId(String token) {
        // Null becomes "", so upLog can always take the length.
        businessId = token == null ? "" : token;
    }

    /**
     * Records the error with the current business id; with upload on, the log goes up on the
     * network executor.
     */
    public void upLog(Throwable error, String msg, String data) {
        // Only the id's length goes into the line, e.g. 32 for a 32-character token, never the
        // token itself.
        MyLog.error(String.format("businessId length:%d msg:%s data:%s%s", businessId.length(), msg, data,
                error == null ? "" : " error:" + error.getMessage()));
        if (isUpload) {
            AppExecutors.getInstance().networkIO().execute(new Runnable() {
                @Override
                public void run() {
                    MyLog.uploadLogFile();
                }
            });
        }
    }
}
