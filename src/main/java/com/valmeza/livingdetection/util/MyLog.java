/*
 * Sends log messages to Android logcat under a fixed tag and manages a log file, valmeZa.log,
 * inside the directory held in logPath. Only error produces output, putting the value of
 * TimeUtil.getCurrentTime() in brackets before each message; warn, info, debug, init and
 * write2File have empty bodies. getFileString, clearLog and uploadLogFile all depend on logPath:
 * while it is null, the file is neither read nor cleared, and uploadLogFile sends the marker
 * string that getFileString returns. uploadLogFile wraps the file text and a random id in JSON,
 * POSTs it, and returns the id.
 */
package com.valmeza.livingdetection.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 自定义 log 文件生成
 *
 */
public class MyLog {
    private static final String logTag = "eSandLivingdetection";

    /**
     * When null, getFileString returns "null" and clearLog returns without touching any file.
     */
    private static String logPath = null;

    // 日志文件路径未启用，不做初始化
    public static void init(Context context) {
    }

    private static String getFilePath(Context context) {
        String filePath = null;
        File directory = null;
        // Uses the app-specific external files directory when primary external storage is not
        // removable, and the internal files directory otherwise.
        if (!Environment.isExternalStorageRemovable()) {
            directory = context.getExternalFilesDir(null);
        } else {
            directory = context.getFilesDir();
        }
        // getExternalFilesDir can return null when storage is unavailable, in which case null is
        // returned.
        if (directory != null) {
            filePath = directory.getPath();
        }
        return filePath;
    }

    // 写文件已关闭
    private static void write2File(String text) {
    }

    public static void error(String msg) {
        String log = "[" + TimeUtil.getCurrentTime() + "]---> " + msg;
        Log.e(logTag, log);
    }

    // 仅输出 error 级别日志
    public static void warn(String msg) {
    }

    public static void info(String msg) {
    }

    public static void debug(String msg) {
    }

    /**
     * Returns the marker "null" or "null debug" instead of throwing when logPath or its directory
     * is absent. It reads logPath/valmeZa.log.
     */
    public static String getFileString() {
        if (null == logPath) {
            return "null";
        }
        String fileName = logPath + "/valmeZa.log";
        // Only the directory's existence is checked; if the file itself is missing,
        // FileInputStream throws FileNotFoundException, which is logged, and an empty string is
        // returned.
        File file = new File(logPath);
        if (!file.exists()) {
            return "null debug";
        }
        FileInputStream in = null;
        BufferedReader read = null;
        StringBuilder sb = new StringBuilder();
        try {
            in = new FileInputStream(fileName);
            read = new BufferedReader(new InputStreamReader(in));
            // The char buffer is sized from the byte count reported by available(); only the chars
            // each read returns are kept, until the end of the file.
            int length = in.available();
            char[] stringBuffer = new char[length];
            int count;
            // read returns -1 at end of file, which stops the loop; for an empty file available()
            // is 0, so each read asks for 0 chars, returns 0, and an empty string results.
            while ((count = read.read(stringBuffer, 0, length)) > 0) {
                sb.append(stringBuffer, 0, count);
            }
        } catch (IOException e) {
            error("MyLog write2File error:" + e.getMessage());
        } finally {
            try {
                // Both closes run in finally, so an error while reading still releases the stream
                // and reader.
                if (in != null) {
                    in.close();
                }
                if (read != null) {
                    read.close();
                }
            } catch (IOException e) {
                error("MyLog write2File error:" + e.getMessage());
            }
        }
        return sb.toString();
    }

    public static String uploadLogFile() {
        // A new client is built for each call; it retries on connection failure and uses 10 s
        // connect and 20 s read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS).build();
        String log = getFileString();
        // The id is returned whether or not the POST below succeeds.
        String logId = UUID.randomUUID().toString();
        try {
            JSONObject jo = new JSONObject();
            jo.put("log",log);
            jo.put("logId",logId);
            // The JSON text is sent as the request body with an application/json media type.
            RequestBody body = FormBody.create(MediaType.parse("application/json"), jo.toJSONString());
            String api = "https://log-upload.example/livingdetection/uploadLog";
            Request.Builder requestBuilder = new Request.Builder().url(api);
            requestBuilder.post(body);
            Request request = requestBuilder.build();
            // The response is closed at once without its status being checked, and an IOException
            // from the call is ignored.
            client.newCall(request).execute().close();
        } catch (IOException e) {
        }
        return logId;
    }

    /**
     * Empties valmeZa.log, creating the directory first if missing. Does nothing when logPath is
     * null.
     */
    public static void clearLog() {
        if (null == logPath) {
            return;
        }
        String fileName = logPath + "/valmeZa.log";
        File file = new File(logPath);
        if (!file.exists()) {
            // Creates the directory tree so that the FileOutputStream below can create the file.
            file.mkdirs();
        }
        FileOutputStream out = null;
        BufferedWriter write = null;
        try {
            // Passing append false truncates any existing file, so writing the empty string leaves
            // it at zero length.
            out = new FileOutputStream(fileName, false);
            write = new BufferedWriter(new OutputStreamWriter(out));
            write.write("");
        } catch (IOException e) {
            error("MyLog write2File error:" + e.getMessage());
        } finally {
            try {
                // Closing the writer first flushes it and also closes the wrapped stream, so the
                // later close of out finds it already closed.
                if (write != null) {
                    write.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                error("MyLog write2File error:" + e.getMessage());
            }
        }
    }
}
