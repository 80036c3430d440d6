/*
 * Shared HTTP layer for the app. getAsync, postAsync and deleteAsync build a request, pass its
 * address through resolve and hand it to enqueue, which runs it on OkHttp's threads and reports
 * the body or the error back on the main thread through a DataCallback. A cookie jar keyed by host
 * keeps the session between calls, so requests made after login carry its cookies. displayImage
 * uses the same client and cookies to fetch a captcha image and then signals the waiting
 * activity's handler.
 */
package com.brimeza.rrd_user.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.brimeza.rrd_user.activity.ForgetPwdActivity;
import com.brimeza.rrd_user.activity.TestCodeActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求：一个带 Cookie 的 OkHttpClient，回调都在主线程。
 * 设置了系统属性 rrd.server（如 http://127.0.0.1:8080）时，请求改发到该地址，路径和参数不变。
 */
public class OkHttpManager {

    /** 内存中的 Cookie，按 host 和名称保存，登录、验证码、短信共用同一会话 */
    private static final Map<String, Map<String, Cookie>> cookieStore = new HashMap<>();

    /**
     * One client for the whole process, so every request made through this class shares its
     * connection pool and cookie jar.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    // OkHttp calls the jar from its worker threads, so all access to the shared
                    // map is locked on the map itself.
                    synchronized (cookieStore) {
                        Map<String, Cookie> hostCookies = cookieStore.get(url.host());
                        if (hostCookies == null) {
                            hostCookies = new LinkedHashMap<>();
                            cookieStore.put(url.host(), hostCookies);
                        }
                        for (Cookie cookie : cookies) {
                            // A cookie whose expiry has already passed deletes any stored cookie
                            // of that name, which is how a server clears one; otherwise a cookie
                            // with the same name replaces the old one.
                            if (cookie.expiresAt() < System.currentTimeMillis()) {
                                hostCookies.remove(cookie.name());
                            } else {
                                hostCookies.put(cookie.name(), cookie);
                            }
                        }
                    }
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    synchronized (cookieStore) {
                        Map<String, Cookie> hostCookies = cookieStore.get(url.host());
                        // Returns a copy, so later changes to the store cannot alter a request
                        // already built; a host never seen gets an empty list.
                        return hostCookies == null ? new ArrayList<Cookie>() : new ArrayList<>(hostCookies.values());
                    }
                }
            })
            .build();

    /**
     * Both methods are called on the main thread through runOnMain, so implementations may touch
     * views directly.
     */
    public interface DataCallback {
        void requestFailure(Call call, IOException e);

        void requestSuccess(String result);
    }

    public static void getAsync(String url, DataCallback callback) {
        // resolve throws IllegalArgumentException for a malformed url on the calling thread,
        // before anything is queued.
        enqueue(new Request.Builder().url(resolve(url)).get().build(), callback);
    }

    public static void postAsync(String url, Map<String, String> params, DataCallback callback) {
        // form turns params into an x-www-form-urlencoded body; a null map sends an empty form.
        enqueue(new Request.Builder().url(resolve(url)).post(form(params)).build(), callback);
    }

    public static void deleteAsync(String url, Map<String, String> params, DataCallback callback) {
        enqueue(new Request.Builder().url(resolve(url)).delete(form(params)).build(), callback);
    }

    /**
     * 加载图片验证码：先显示默认图，取到后显示，再通知界面（type 1、2 发给 TestCodeActivity，
     * 3、4 发给 ForgetPwdActivity，消息分别为 1、2；type 0 不通知）
     */
    public static void displayImage(final ImageView view, String url, int defaultResId, final int type) throws IOException {
        // The default image is set synchronously before the request starts, so the view shows it
        // at once and keeps it if loading fails.
        view.setImageResource(defaultResId);
        Request request = new Request.Builder().url(resolve(url)).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(Constants.TAG, "验证码加载失败:" + e.toString());
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the default image stays, but the screen is notified just as
                        // on success.
                        notifyImage(type);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status gives a null bitmap, leaving the default image in place; the
                // bytes are read on the worker thread before close releases the response.
                final Bitmap bitmap = response.isSuccessful() ? Tools.Bytes2Bitmap(response.body().bytes()) : null;
                response.close();
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        }
                        notifyImage(type);
                    }
                });
            }
        });
    }

    /**
     * Type 3 sends message 1 and type 4 sends message 2 to ForgetPwdActivity, types 1 and 2 go
     * unchanged to TestCodeActivity, and any other value sends nothing; both handlers are static
     * fields of those activities.
     */
    private static void notifyImage(int type) {
        switch (type) {
            case 1:
            case 2:
                TestCodeActivity.handler.sendEmptyMessage(type);
                break;
            case 3:
            case 4:
                ForgetPwdActivity.handler.sendEmptyMessage(type - 2);
                break;
        }
    }

    /** 按 rrd.server 改写地址的协议、主机和端口；网页（AllDetailActivity）也经此加载 */
    public static HttpUrl resolve(String url) {
        // HttpUrl.get throws IllegalArgumentException for malformed input, including a malformed
        // rrd.server value.
        HttpUrl httpUrl = HttpUrl.get(url);
        String server = System.getProperty("rrd.server");
        if (server != null && !server.isEmpty()) {
            HttpUrl target = HttpUrl.get(server);
            // Only scheme, host and port change, so a request for /member/banks.json?page=2 keeps
            // that path and query; a server value without a port gets its scheme's default, 80 for
            // http or 443 for https. Because the cookie jar keys by host, cookies follow the
            // rewritten host.
            httpUrl = httpUrl.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        }
        return httpUrl;
    }

    private static FormBody form(Map<String, String> params) {
        // Entries are added in the map's iteration order, so a LinkedHashMap keeps its insertion
        // order in the body and a HashMap does not.
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // 调用方可能放入 null（如未选的开户银行），按空值发送
                builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return builder.build();
    }

    private static void enqueue(Request request, final DataCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.requestFailure(call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                try {
                    // Non-2xx statuses are turned into an IOException so that HTTP errors reach
                    // requestFailure like network errors, e.g. a 500 reports "HTTP 500 " followed
                    // by the reason phrase.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    // The body is read here on the worker thread, since string() does I/O and the
                    // response is closed in finally before the posted callback runs.
                    final String result = response.body().string();
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.requestSuccess(result);
                        }
                    });
                } catch (IOException e) {
                    // Calls this Callback's own onFailure, which posts requestFailure to the main
                    // thread.
                    onFailure(call, e);
                } finally {
                    // Runs on every path, including after string() has already consumed the body.
                    response.close();
                }
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        // Each call creates a new Handler, but all of them post to the main looper's queue.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
