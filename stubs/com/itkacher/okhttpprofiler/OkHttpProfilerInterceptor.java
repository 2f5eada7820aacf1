// Stand-in for com.itkacher.okhttpprofiler (not served): logs each call's request line, status and time to logcat.
package com.itkacher.okhttpprofiler;

import android.util.Log;
import java.io.IOException;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpProfilerInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long ms = (System.nanoTime() - start) / 1_000_000;
        Log.d("OKPRFL", request.method() + " " + request.url() + " -> " + response.code() + " (" + ms + " ms)");
        return response;
    }
}
