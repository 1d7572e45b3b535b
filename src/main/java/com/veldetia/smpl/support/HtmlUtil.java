package com.veldetia.smpl.support;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public final class HtmlUtil {

    @SuppressWarnings("deprecation")
    public static Spanned toSpanned(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
