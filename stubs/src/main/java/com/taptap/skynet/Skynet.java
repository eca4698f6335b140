// Stand-in for skynet's Retrofit registry (the relocated OkHttp 3 / Retrofit 2 beside it are the
// real libraries, shaded by stubs/pom.xml): one Retrofit per key, services created from it.
package com.taptap.skynet;

// retrofit2 is relocated to com.taptap.skynet.retrofit2 in the packaged jar, this class with it
import retrofit2.Retrofit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Skynet {

    public static final String RETROFIT_FOR_ANTII_ADDICTION = "RETROFIT_FOR_ANTII_ADDICTION";
    public static final String RETROFIT_FOR_XDSDK = "RETROFIT_FOR_XDSDK";

    private static final Skynet INSTANCE = new Skynet();

    private final Map<String, Retrofit> retrofits = new ConcurrentHashMap<>();

    public static Skynet getInstance() {
        return INSTANCE;
    }

    public void registerRetrofit(String key, Retrofit retrofit) {
        retrofits.put(key, retrofit);
    }

    public static <T> T getService(String key, Class<T> service) {
        Retrofit retrofit = INSTANCE.retrofits.get(key);
        if (retrofit == null) {
            throw new IllegalStateException("no Retrofit registered for " + key);
        }
        return retrofit.create(service);
    }
}
