package io.brivifen.mathjaxprovider;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * The view that renders math with MathJax: it loads the MathJax page from the app's assets and
 * hands the page's messages to JavaScript as "message" events of the view, until
 * removeAllListeners.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MathJaxProvider extends WebView {
    static final String PAGE = "file:///android_asset/mathjax/index.html";
    private static final String BRIDGE = "WebViewBridge";
    private final ThemedReactContext reactContext;
    private boolean listening = true;

    public MathJaxProvider(ThemedReactContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new WebViewBridge(this), BRIDGE);
        loadUrl(PAGE);
    }

    void onMessage(String message) {
        if (!listening) {
            return;
        }
        WritableMap event = Arguments.createMap();
        event.putString("data", message);
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topMessage", event);
    }

    public void removeAllListeners() {
        listening = false;
        removeJavascriptInterface(BRIDGE);
    }
}
