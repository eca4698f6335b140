/*
 * Plugs Gson into Retrofit. For whatever type Retrofit asks about, it builds a converter from that
 * type's Gson TypeAdapter. The converter turns response bodies into objects and request objects
 * into JSON bodies. One Gson instance, made in create, serves every converter. Each adapter is
 * looked up when Retrofit asks for the converter, not on each conversion.
 */
package com.taptap.antiaddiction.net.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.okhttp3.ResponseBody;
import com.taptap.skynet.retrofit2.Converter;
import com.taptap.skynet.retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Reads and writes JSON bodies with Gson.
 */
public final class GsonConverterFactory extends Converter.Factory {
    /**
     * RequestBody.create encodes the JSON string with this charset, so every request body is sent
     * as UTF-8 JSON.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private final Gson gson;

    /**
     * Private, so create is the only way to build one.
     */
    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static GsonConverterFactory create() {
        return new GsonConverterFactory(new Gson());
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // A converter is returned for every type, so Retrofit never falls through to a later
        // factory for response bodies.
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                // The finally closes the body even when parsing throws, releasing the underlying
                // connection.
                try {
                    return adapter.fromJson(value.charStream());
                } finally {
                    value.close();
                }
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // The cast is unchecked because Retrofit passes only a reflective Type; the adapter
        // accepts any value of that declared type.
        @SuppressWarnings("unchecked") final TypeAdapter<Object> adapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(type));
        return new Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) {
                // With Gson's default field naming, a PlayLogsWrapper becomes
                // {"game":...,"playLogs":{"serverTimes":[[s,e]],"localTimes":[[s,e]]}}.
                return RequestBody.create(MEDIA_TYPE, adapter.toJson(value));
            }
        };
    }
}
