// Stands for a page's frame loaded in a WebView, the JavaScript side of the web message channel: it posts
// messages to the objects the app added (e.g. Chain29Native) and collects what the app posts back, replies
// and later pushes alike, through this frame's one reply proxy.
package com.teltavel.stubs.webview;

import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;

public final class PageFrame {
    private final WebView web;
    private final String url;
    private final boolean mainFrame;
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private final InvocationHandler replyProxy;
    private Object peer;

    /** A frame showing {@code url} (its origin is what counts) in {@code web}; the main frame or a subframe. */
    public PageFrame(WebView web, String url, boolean mainFrame) {
        this(web, url, mainFrame, r -> {});
    }

    /** As above; {@code onReply} also sees each message the app posts to this frame, when it is posted. */
    public PageFrame(WebView web, String url, boolean mainFrame, Consumer<String> onReply) {
        this.web = web;
        this.url = url;
        this.mainFrame = mainFrame;
        replyProxy = (proxy, m, a) -> switch (m.getName()) {
            case "postMessage" -> {
                replies.add((String) a[0]);
                onReply.accept((String) a[0]);
                yield null;
            }
            case "getOrCreatePeer" -> peer((Callable<?>) a[0]);
            default -> SupportLibReflectionUtil.other(proxy, m, a);
        };
    }

    /** The app's one wrapper of this frame's reply proxy, made on first use. */
    private synchronized Object peer(Callable<?> make) throws Exception {
        if (peer == null) peer = make.call();
        return peer;
    }

    /**
     * Posts {@code message} to the object {@code objectName}, as the page's
     * {@code objectName.postMessage(message)}. Call it on the main thread, where a WebView delivers.
     * @return false when this frame has no such object (none added, or its origin matches no rule).
     */
    public boolean post(String objectName, String message) {
        return SupportLibReflectionUtil.postMessage(web, objectName, url, mainFrame, message, replyProxy);
    }

    /** What the app has posted to this frame so far, in order. */
    public List<String> replies() {
        return Collections.unmodifiableList(replies);
    }
}
