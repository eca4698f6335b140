/*
 * Answers HTTP requests locally instead of sending them: intercept never calls chain.proceed, and
 * wraps the JSON string from the supplied MockResponseGenerator in a 200 "ok" HTTP/1.1 response
 * tied to the original request.
 */
package com.taptap.antiaddiction.mock;

import com.taptap.skynet.okhttp3.Interceptor;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.Protocol;
import com.taptap.skynet.okhttp3.Response;
import com.taptap.skynet.okhttp3.ResponseBody;

/**
 * 返回假数据的拦截器
 */
public class MockDataInterceptor implements Interceptor {

    /*获取对应的json*/
    public interface MockResponseGenerator {

        /**
         * Gets the chain so the generator can pick a body from chain.request(); the returned
         * string becomes the whole response body.
         */
        String getLocalResponse(Chain chain);

    }

    private final MockResponseGenerator generator;

    private MockDataInterceptor() {
        this(null);
    }

    public MockDataInterceptor(MockResponseGenerator generator) {
        this.generator = generator;
    }

    public String createResponseBodyStr(Chain chain) {
        return generator.getLocalResponse(chain);
    }

    @Override
    public Response intercept(Chain chain) {
        String body = createResponseBodyStr(chain);
        // The body is labelled application/json in both its media type and a content-type header,
        // whatever the generator returned.
        return new Response.Builder()
                .code(200)
                .message("ok")
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .body(ResponseBody.create(MediaType.parse("application/json"), body.getBytes()))
                .addHeader("content-type", "application/json")
                .build();
    }

}
