package io.brivifen.mathjaxprovider;

import android.webkit.JavascriptInterface;

public class JavaScriptUtility$WebViewBridge {
    MathJaxProvider mContext;

    public JavaScriptUtility$WebViewBridge(MathJaxProvider c) {
        this.mContext = c;
    }

    /**
     * Page JavaScript calls this off the UI thread, so delivery is posted to the view.
     */
    @JavascriptInterface
    public void postMessage(final String message) {
        mContext.post(new Runnable() {  // run code on UI thread
            @Override
            public void run() {
                mContext.onMessage(message);
            }
        });
    }
}
