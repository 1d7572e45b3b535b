package com.adjust.sdk;

import android.content.Context;

public interface z {
    void a();

    void a(ao event);
    void a(ao event, c_2 sessionResponseData);
    void a(aq attribution);
    void a(c_2 sessionResponseData);
    void a(w sessionParameters, Context context, boolean hasContext);

    void b();

    void c();
}
