// Stands for the WebView provider's support-library glue (Chromium's web message channel), which Robolectric
// lacks. androidx.webkit loads it through WebView.getWebViewClassLoader() and reaches it through the
// org.chromium.support_lib_boundary interfaces; it offers web message listeners only, and a page's frame
// (com.teltavel.stubs.webview.PageFrame) posts to them here.
package org.chromium.support_lib_glue;

import static org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.castToSuppLibClass;

import android.net.Uri;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {

    /** A listener added to a WebView under a name, with the origin rules of the frames that get the object. */
    private record Listener(String[] rules, WebMessageListenerBoundaryInterface target) {
        boolean allows(String origin) {
            return Arrays.stream(rules).anyMatch(r -> r.equals("*") || origin(r).equals(origin));
        }
    }

    /** Per WebView, its listeners by name. */
    private static final Map<WebView, Map<String, Listener>> LISTENERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SupportLibReflectionUtil() {}

    /** The provider factory androidx.webkit asks for its features and for each WebView's provider. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, m, a) -> switch (m.getName()) {
            case "getSupportedFeatures" -> new String[] {Features.WEB_MESSAGE_LISTENER};
            case "createWebView" -> webView((WebView) a[0]);
            default -> other(proxy, m, a);
        };
    }

    private static InvocationHandler webView(WebView web) {
        return (proxy, m, a) -> {
            if (!m.getName().equals("addWebMessageListener")) return other(proxy, m, a);
            Listener l = new Listener((String[]) a[1],
                    castToSuppLibClass(WebMessageListenerBoundaryInterface.class, (InvocationHandler) a[2]));
            LISTENERS.computeIfAbsent(web, w -> new ConcurrentHashMap<>()).put((String) a[0], l);
            return null;
        };
    }

    /**
     * Posts {@code data} from a frame showing {@code url} to the object {@code name} on {@code web}; the app
     * answers through {@code replyProxy}.
     * @return false when that frame has no such object: nothing was added under {@code name}, or its rules don't
     * match the frame's origin.
     */
    public static boolean postMessage(WebView web, String name, String url, boolean mainFrame, String data,
                                      InvocationHandler replyProxy) {
        Map<String, Listener> named = LISTENERS.get(web);
        Listener l = named == null ? null : named.get(name);
        String origin = origin(url);
        if (l == null || !l.allows(origin)) return false;
        InvocationHandler message = (proxy, m, a) -> switch (m.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> other(proxy, m, a);
        };
        l.target().onPostMessage(web, message, Uri.parse(origin), mainFrame, replyProxy);
        return true;
    }

    /** A URL's origin as a WebView reports it: "scheme://host", with ":port" unless the scheme's default. */
    static String origin(String url) {
        Uri u = Uri.parse(url);
        if (u.getScheme() == null || u.getHost() == null) return "null";
        String scheme = u.getScheme().toLowerCase();
        int port = u.getPort();
        boolean implied = port == -1 || port == (scheme.equals("https") ? 443 : scheme.equals("http") ? 80 : -1);
        return scheme + "://" + u.getHost().toLowerCase() + (implied ? "" : ":" + port);
    }

    /** Object's methods on a boundary proxy; anything else is a call this provider does not offer. */
    public static Object other(Object proxy, Method m, Object[] a) {
        return switch (m.getName()) {
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == a[0];
            case "toString" -> "glue stand-in " + m.getDeclaringClass().getSimpleName();
            default -> throw new UnsupportedOperationException(m.getName());
        };
    }
}
