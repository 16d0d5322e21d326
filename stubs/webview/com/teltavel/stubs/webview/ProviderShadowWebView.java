// Stands for the installed WebView provider's class loader, which Robolectric's WebView lacks: androidx.webkit
// finds the provider's glue (org.chromium.support_lib_glue) through it. Registered for every run in
// src/test/resources/robolectric.properties, since androidx caches the provider's features once per sandbox.
package com.teltavel.stubs.webview;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ProviderShadowWebView extends ShadowWebView {

    /** The loader holding the glue stand-in, as a real WebView answers with its provider's loader. */
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ProviderShadowWebView.class.getClassLoader();
    }
}
