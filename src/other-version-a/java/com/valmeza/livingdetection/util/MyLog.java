/*
 * Writes tagged, timestamped messages to Logcat, and reads, uploads or empties a log file kept in
 * the app's files directory. The file's directory is set only by init, and only in debug builds;
 * until then getFileString returns the text "null" and clearLog returns at once. error always
 * reaches Logcat, while warn, info and debug print only when BuildConfig.DEBUG is set.
 * uploadLogFile puts getFileString's text and a fresh random id into a JSON body, posts it, and
 * returns that id.
 */
package com.valmeza.livingdetection.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.zenletra.esfaceauth.BuildConfig;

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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class MyLog {

    private static final String logTag = "eSandLivingdetection";

    /**
     * Must run before getFileString, uploadLogFile or clearLog can reach a file; in a release
     * build logPath stays null.
     */
    public static void init(Context context) {

        if (BuildConfig.DEBUG) {
            logPath = getFilePath(context);
        }

    }

    /**
     * Directory holding valmeZa.log, or null when init has not run, ran in a release build, or
     * found no files directory.
     */
    private static String logPath = null;

    private static void write2File(final String info) {
    }

    /**
     * Returns null when the chosen directory call returns null, which getExternalFilesDir can do
     * when shared storage is not available.
     */
    private static String getFilePath(Context context) {
        String path = null;
        File fileDir;
        //如果外部储存不可移除
        if (!Environment.isExternalStorageRemovable()) {
            //获得外部存储上的应用私有 files 目录
            fileDir = context.getExternalFilesDir(null);
        } else {
            //直接存放到：/data/data/<application package>/files
            // （内存路径下）
            fileDir = context.getFilesDir();
        }
        if (fileDir != null){
            path = fileDir.getPath();
        }
        return path;
    }

    public static void error(String msg) {

        // The message is built outside any DEBUG check, so errors reach Logcat in release builds
        // as well.
        String info = "[" + TimeUtil.getCurrentTime() + "]---> " + msg;
        Log.e(logTag, info);
        if (BuildConfig.DEBUG) {
            write2File(info);
        }

    }
    public static void warn(String msg) {

        if (BuildConfig.DEBUG) {
            String info = "[" + TimeUtil.getCurrentTime() + "]---> " + msg;
            write2File(info);
            Log.w(logTag, info);
        }

    }

    public static void info(String msg) {

        if (BuildConfig.DEBUG) {
            String info = "[" + TimeUtil.getCurrentTime() + "]---> " + msg;
            write2File(info);
            Log.i(logTag, info);
        }
    }

    public static void debug(String msg) {



        if (BuildConfig.DEBUG) {

            String info = "[" + TimeUtil.getCurrentTime() + "]---> " + msg;
            write2File(info);
            Log.w(logTag, info);
        }

    }




    /**
     * Returns the file's text, the marker "null" when no path is set, or "null debug" when the
     * directory is missing; a missing file raises FileNotFoundException, which is logged, and an
     * empty string is returned.
     */
    public static String getFileString(){

        if (null == logPath) {
            return "null";
        }

        String fileName = logPath + "/valmeZa.log";
        //判断日志目录是否存在，如果不存在则直接返回
        File logDir = new File(logPath);
        if (!logDir.exists()){
            return "null debug";
        }

        FileInputStream fileInputStream = null;
        BufferedReader br = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {

            fileInputStream = new FileInputStream(fileName);
            br = new BufferedReader(new InputStreamReader(fileInputStream));
            // available() gives the bytes readable without blocking and is used as the char buffer
            // size, and bytes are never fewer than decoded chars. For an empty file the length is
            // 0, so read asks for 0 chars, returns 0, and the loop ends with an empty result.
            int length = fileInputStream.available();
            char []stringBuffer = new char[length];
            int read;
            // The loop stops on -1 at end of stream, and also on a 0-length read.
            while ((read = br.read(stringBuffer, 0, length)) > 0) {
                stringBuilder.append(stringBuffer, 0, read);
            }




        } catch (IOException e) {
            error("MyLog write2File error:" + e.getMessage());
        }finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                error("MyLog write2File error:" + e.getMessage());
            }
        }

        return stringBuilder.toString();

    }

    public static String uploadLogFile(){
        OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true).connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
        // When no file is reachable this is a marker such as "null" or "null debug", and that
        // marker is uploaded as the log.
        String log = getFileString();
        String logId = UUID.randomUUID().toString();
        try {
            JSONObject jo = new JSONObject();
            jo.put("log", log);
            jo.put("logId", logId);

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jo.toJSONString());
            String url = "https://log-upload.example/livingdetection/uploadLog";
            final Request.Builder requestBuilder = new Request.Builder().url(url);
            requestBuilder.post(requestBody);
            final Request request = requestBuilder.build();
            // execute blocks the calling thread, so Android forbids calling this on the main
            // thread. The response is closed without its status being read, and the IOException
            // below is dropped, so the id is returned whether or not the post succeeded.
            client.newCall(request).execute().close();
        }catch (IOException e) {

        }

        return logId;


    }

    /**
     * Empties the log file, creating the directory first if needed; it does nothing while logPath
     * is null.
     */
    public static void clearLog(){
        if (null == logPath) {
            return;
        }

        String fileName = logPath + "/valmeZa.log";
        //判断日志目录是否存在，如果不存在则创建
        File logDir = new File(logPath);
        if (!logDir.exists()){
            logDir.mkdirs();
        }
        FileOutputStream fileOutputStream = null;
        BufferedWriter bufferedWriter = null;
        try {

            // Passing false opens without append, which truncates the file to zero length; the
            // empty write below adds nothing.
            fileOutputStream = new FileOutputStream(fileName, false);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            bufferedWriter.write("");
        } catch (IOException e) {
            error("MyLog write2File error:" + e.getMessage());
        }finally {
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                error("MyLog write2File error:" + e.getMessage());
            }
        }
    }
}
