/*
 * Wraps whichever converter Retrofit would pick next for the same type, so that a body whose
 * length is zero converts to null and never reaches that converter.
 */
package com.veldetia.smpl.net;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

public final class OptionalResponseConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final Converter<ResponseBody, Object> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody responseBody) throws IOException {
                // Don't deserialize empty responseBody
                if (responseBody.contentLength() == 0) {
                    return null;
                }

                return delegate.convert(responseBody);
            }
        };
    }
}
