package com.veldetia.smpl.net;

import d.l;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ab;

public final class OptionalResponseConverterFactory extends d.d_2.a_2 {

    @Override
    public d.d_2<ab, ?> a(Type type, Annotation[] annotations, l retrofit) {
        final d.d_2<ab, Object> delegate = retrofit.a(this, type, annotations);
        return new d.d_2<ab, Object>() {
            @Override
            public Object a(ab responseBody) throws IOException {
                // Don't deserialize empty responseBody
                if (responseBody.b() == 0) {
                    return null;
                }

                return delegate.a(responseBody);
            }
        };
    }
}
