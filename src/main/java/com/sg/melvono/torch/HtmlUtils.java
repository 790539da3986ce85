/*
 * Converts an HTML string to styled text, using the flag-taking Html.fromHtml on Android N and
 * newer and the older single-argument form below that.
 */
package com.sg.melvono.torch;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

class HtmlUtils {

    @SuppressWarnings("deprecation")
    static Spanned toSpanned(final String str) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(str);
        }
    }

}
