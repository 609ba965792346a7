/*
 * Exposes MathJaxProvider to React Native as the native view RNMathJaxProvider, creating one view
 * per instance.
 */
package io.brivifen.mathjaxprovider;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class RNMathJaxProviderManager extends SimpleViewManager<MathJaxProvider> {

  @Override
  protected @NonNull MathJaxProvider createViewInstance(@NonNull ThemedReactContext reactContext) {
    return new MathJaxProvider(reactContext);
  }

  @Override
  public void onDropViewInstance(@NonNull MathJaxProvider view) {
    super.onDropViewInstance(view);
    // Clears the view's listeners once React Native drops the view, after the superclass cleanup.
    view.removeAllListeners();
  }

  @NonNull
  @Override
  public String getName() {
    return "RNMathJaxProvider";
  }
}
