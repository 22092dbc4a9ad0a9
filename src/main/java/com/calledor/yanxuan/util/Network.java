/*
 * Gives the app connectivity checks and asynchronous HTTP calls: a GET returning text, a GET
 * parsed as JSON, a file download with progress, and a form POST whose outcome is ignored.
 * Requests are enqueued, so onFailure and onResponse run on OkHttp worker threads, and each
 * listener call is wrapped in a Runnable posted through a Handler. getJsonAsync is built on
 * getAsync, and buildFormBody supplies the POST body. Result codes are 0 for success,
 * Constant.ERROR_NETWORK_CODE when no response arrived, and 1 for a non-200 status, a read or move
 * error, or a JSON parse error.
 */
package com.calledor.yanxuan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static helpers around one shared OkHttpClient. Listener results are posted to the main looper of
 * the given context.
 */
public class Network {
    /**
     * Created on first use by getInstance and then reused for every request, so all calls share
     * one connection pool and dispatcher.
     */
    private static OkHttpClient ms_client;
    private static OkHttpClient getInstance(){
        if(ms_client == null){
            ms_client = new OkHttpClient();
        }
        return ms_client;
    }
    //判断网络是否连接
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取网络信息
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network at all and when the active one is not yet
        // connected.
        return (info != null && info.isConnected());
    }
    //获取网络类型
    public static String getNetworkType(Context context) {
        // Stays empty when nothing is connected, or when the active network is neither Wi-Fi nor
        // mobile, such as Ethernet.
        String type = "";
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取网络信息
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()){
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                type = "WIFI";
            }
            else if((networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)){	//2G,3G,4G
                // Mobile links are bucketed by radio subtype: the listed 2G and 3G subtypes fall
                // through to a shared label, and LTE gives "4G".
                int sub_type = networkInfo.getSubtype();
                String type_name = networkInfo.getSubtypeName();
                switch (sub_type) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:     // ~ 50-100 kbps  // 2G
                    case TelephonyManager.NETWORK_TYPE_CDMA:     // ~ 14-64 kbps 2G
                    case TelephonyManager.NETWORK_TYPE_1xRTT:    // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_IDEN:     // ~25 kbps
                    case TelephonyManager.NETWORK_TYPE_GPRS: 	 //~ 100 kbps
                        type = "2G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS:     // ~ 400-7000 kbps // 3G
                    case TelephonyManager.NETWORK_TYPE_HSDPA:     // ~ 2-14 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPA:      // ~ 700-1700 kbps
                    case TelephonyManager.NETWORK_TYPE_HSUPA:     // ~ 1-23 Mbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:    // ~ 400-1000 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:    // ~ 600-1400 kbps
                    case TelephonyManager.NETWORK_TYPE_EHRPD:     // ~ 1-2 Mbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:    // ~ 5 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPAP:     // ~ 10-20 Mbps
                        type = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        type = "4G";
                        break;

                    // Unlisted subtypes are matched by name. For example, a subtype named
                    // "TD-SCDMA" yields "3G", and any other name is returned as it is.
                    default:
                        if (type_name.equalsIgnoreCase("TD-SCDMA") ||
                                type_name.equalsIgnoreCase("WCDMA") ||
                                type_name.equalsIgnoreCase("CDMA2000")) {
                            type = "3G";
                        } else {
                            type = type_name;
                        }
                        break;
                }
            }
        }
        return type;
    }
    //下载网络文件到本地
    public static void getFile(Context context, String url, String targetPath, FinishListener<Object> finishListener, ProgressListener<Object> progressListener){
        // Streams the body into a temp file in the cache dir, and only then moves it onto
        // targetPath. Codes are ERROR_NETWORK_CODE for transport failure, 1 for a non-200 status or
        // an exception, and 0 on success.
        Request request = new Request.Builder().url(url).build();
        getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    public void run() {
                        finishListener.onFinish(Constant.ERROR_NETWORK_CODE, "获取"+url+"数据失败", null);
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status other than 200, even another 2xx such as 204, counts as failure, and
                // no file is written.
                if(response.code()!=HttpURLConnection.HTTP_OK){
                    response.close();
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        public void run() {
                            finishListener.onFinish(1, "获取"+url+"数据失败，状态码为："+response.code(), null);
                        }
                    });
                    return;
                }
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    // The body goes to a temp file named by the current time in milliseconds, so
                    // targetPath is only replaced after the whole body has been read.
                    String tempTargetPath = context.getCacheDir().getAbsolutePath()+"/network_temp_"+new Date().getTime();
                    is = response.body().byteStream();
                    fos = new FileOutputStream(tempTargetPath);
                    byte[] buf = new byte[1024];
                    int sum = 0;
                    int lastSum = 0;
                    int len = 0;
                    // -1 when the length is unknown (no Content-Length, as with chunked encoding):
                    // progress is then reported only at the start and at the end.
                    final int total = (int) response.body().contentLength();
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        public void run() {
                            progressListener.onProgress(0, total, null);
                        }
                    });
                    while ((len = is.read(buf)) != -1) {
                        sum += len;
                        fos.write(buf, 0, len);
                        //每增加约1%才通知一次进度
                        if(total > 0 && sum-lastSum>total/100){
                            // The value is copied into a final local because sum keeps changing
                            // while the posted Runnable waits to run.
                            final int current = sum;
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    progressListener.onProgress(current, total, null);
                                }
                            });
                            lastSum=sum;
                        }
                    }
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        public void run() {
                            progressListener.onProgress(total, total, null);
                        }
                    });
                    // The output is closed before the rename, so all bytes are flushed to the temp
                    // file first.
                    fos.close();
                    //暂存到本地的文件
                    File tempTargetFile = new File(tempTargetPath);
                    //真实存放的地址
                    File targetFile = new File(targetPath);
                    // Any existing file at targetPath is deleted so that the renamed temp file
                    // takes its place.
                    if(targetFile.exists()){
                        targetFile.delete();
                    }
                    // A failed rename, such as when targetPath is on a different file system from
                    // the cache dir, becomes an IOException and is reported as code 1 by the catch
                    // below.
                    if (!tempTargetFile.renameTo(targetFile)) {
                        throw new IOException("无法移动到" + targetPath);
                    }
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        public void run() {
                            finishListener.onFinish(0, "", null);
                        }
                    });
                } catch (final Exception e) {
                    // Any exception while streaming, writing or moving lands here and is reported
                    // as code 1 with its message. The finally block still closes both streams.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        public void run() {
                            finishListener.onFinish(1, "获取"+url+"数据失败:"+e.getMessage(), null);
                        }
                    });
                } finally {
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                }
            }
        });
    }

    //将参数转化为表单请求体
    private static RequestBody buildFormBody(Map<String, String> map){
        // A null map yields an empty form body rather than an error.
        FormBody.Builder builder = new FormBody.Builder();
        if(map!=null) {
            // Each key is added once with its value, and FormBody encodes the pairs as
            // application/x-www-form-urlencoded.
            for (Object key : map.keySet()){
                // 对于键值对进行处理
                String reqKey = key.toString();
                String reqValue = map.get(reqKey);
                builder.add(reqKey,reqValue);
            }
        }
        // 构建 RequestBody
        return builder.build();
    }
    //异步获取数据：直接传参就好了
    public static void getAsync(Context context, String url, Map<String, String> map, FinishListener<String> listener){
        // url must be a well-formed http or https URL. HttpUrl.parse returns null otherwise, so
        // the call fails here on the caller's thread, before any request is made or any callback
        // runs.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (map != null) {
            for (String key : map.keySet()) {
                // Map entries are appended after any query already in url. For example,
                // "/list?a=1" with {page: "2"} becomes "/list?a=1&page=2".
                urlBuilder.addQueryParameter(key,map.get(key));
            }
        }
        String fullUrl = urlBuilder.build().toString();
        Request request = new Request.Builder().url(fullUrl).build();
        getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    public void run() {
                        listener.onFinish(Constant.ERROR_NETWORK_CODE, "获取"+url+"数据失败", null);
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) {
                // As in getFile, only 200 counts as success, and the message carries the status
                // code.
                if(response.code()!=HttpURLConnection.HTTP_OK){
                    response.close();
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        public void run() {
                            listener.onFinish(1, "获取"+url+"数据失败，状态码为："+response.code(), null);
                        }
                    });
                    return;
                }
                else{
                    try {
                        // string() reads the whole body into memory and closes it, so this path
                        // needs no explicit close.
                        final String data = response.body().string();
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            public void run() {
                                listener.onFinish(0, "", data);
                            }
                        });
                    } catch (final Exception e) {
                        e.printStackTrace();
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            public void run() {
                                listener.onFinish(1, "获取"+url+"数据失败："+e.getMessage(), null);
                            }
                        });
                    }
                }
            }
        });
    }
    //获取获得json数据
    public static void getJsonAsync(final Context context, final String url, Map<String, String> map, final FinishListener<JSONObject> listener){
        // The inner listener already runs on the main looper because getAsync posts it there, so
        // parsing and the outer listener need no further Handler.
        getAsync(context, url, map, new FinishListener<String>() {
            public void onFinish(int error, String errorString, String result) {
                // Error codes and messages from getAsync are passed through unchanged.
                if(error != 0){
                    listener.onFinish(error, errorString, null);
                }
                else{
                    try{
                        // nextValue returns the first JSON value. A top-level array such as "[1]"
                        // fails the cast and an empty body throws, and both are reported as code
                        // 1.
                        JSONObject jsonObject = (JSONObject)new JSONTokener(result).nextValue();
                        listener.onFinish(0, "", jsonObject);
                    } catch(Exception e){
                        listener.onFinish(1, "解析"+url+"的json数据失败", null);
                    }
                }
            }
        });
    }
    //异步提交数据，不处理结果
    public static void getAsyncDoNothing(Context context, String url, Map<String, String> map){
        //生成一个request
        RequestBody body = buildFormBody(map);
        // Fire-and-forget form POST. The response is closed unread, and any failure is dropped.
        Request request = new Request.Builder().url(url).post(body).build();
        getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }
            @Override
            public void onResponse(Call call, Response response) {
                // Closing the unread response releases its connection back to the shared client's
                // pool.
                response.close();
            }
        });
    }
}
