package com.adjust.sdk;

import android.content.Context;

public interface z {
    void a();

    void a(ResponseData event);
    void a(ResponseData event, ActivityPackage sessionResponseData);
    void a(SessionParameters attribution);
    void a(ActivityPackage sessionResponseData);
    void a(IActivityHandler sessionParameters, Context context, boolean hasContext);

    void b();

    void c();
}
