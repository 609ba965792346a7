/*
 * Forwards messages from page JavaScript to its MathJaxProvider's onMessage, on the view's UI
 * thread.
 */
package io.brivifen.mathjaxprovider;

import android.webkit.JavascriptInterface;

public class WebViewBridge {
    MathJaxProvider mView;

    public WebViewBridge(MathJaxProvider c) {
        this.mView = c;
    }

    /**
     * Page scripts can call this method once the object is added as a JavaScript interface.
     */
    @JavascriptInterface
    public void postMessage(final String message) {
        mView.post(new Runnable() {  // run code on UI thread
            @Override
            public void run() {
                mView.onMessage(message);
            }
        });
    }
}
