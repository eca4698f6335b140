// Stand-in for TDS common's net: an HTTP client set-up (time-outs and interceptors) that
// TdsApiClient sends with.
package com.tds.common.net;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TdsHttp {

    public static Client.Builder newClientBuilder() {
        return new Client.Builder();
    }

    /** Sees each request before it is sent; it may set headers, the URL stays as it is. */
    public interface Interceptor {
        void intercept(HttpURLConnection connection);
    }

    public static class Client {
        final List<Interceptor> interceptors;
        final int connectTimeoutMillis = 15000;
        final int readTimeoutMillis = 15000;

        Client(List<Interceptor> interceptors) {
            this.interceptors = Collections.unmodifiableList(new ArrayList<>(interceptors));
        }

        public static class Builder {
            private final List<Interceptor> interceptors = new ArrayList<>();

            public Builder addInterceptor(Interceptor interceptor) {
                interceptors.add(interceptor);
                return this;
            }

            public Client build() {
                return new Client(interceptors);
            }
        }
    }
}
