package com.talsavia.app.host

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that Capacitor sends to its page, in order (ShadowWebView keeps the last one). */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())
}
