/*
 * Gets a reCAPTCHA token for a React Native caller in two chained asynchronous steps.
 * createRecaptcha initializes the client with the given site key; its success callback stores the
 * returned handle in handleRecaptcha and then runs onClick. onClick executes a "login" action with
 * that handle and resolves the same promise with the token. Both steps report through that one
 * promise, and their failure listeners reject it with the exception's message.
 */
package com.fenbelix.kollpascan;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.recaptcha.Recaptcha;
import com.google.android.gms.recaptcha.RecaptchaAction;
import com.google.android.gms.recaptcha.RecaptchaActionType;
import com.google.android.gms.recaptcha.RecaptchaHandle;
import com.google.android.gms.recaptcha.RecaptchaResultData;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Objects;

public class RecaptchaModule extends ReactContextBaseJavaModule {

    /**
     * Written by the init success callback and read by onClick, so onClick only works after an
     * init has succeeded.
     */
    private RecaptchaHandle handleRecaptcha;
    private ReactApplicationContext ctx;
    private static final String TAG = "jjggj";
    private static final String Value = "OnClick";
    private static final String TAGVALUE = "SiteKey";

    public RecaptchaModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.ctx = reactContext;
    }

    @ReactMethod
    public void createRecaptcha(String str, Promise promise) {
        Task<RecaptchaHandle> initTask = Recaptcha.getClient(ctx).init(str);

        // The listeners are tied to the current activity; requireNonNull throws
        // NullPointerException when no activity is current.
        initTask.addOnSuccessListener(Objects.requireNonNull(getCurrentActivity()),
                new OnSuccessListener<RecaptchaHandle>() {
                    @Override
                    public void onSuccess(RecaptchaHandle recaptchaHandle) {
                        // Stored first because onClick reads the field rather than taking the
                        // handle as an argument.
                        handleRecaptcha = recaptchaHandle;
                        onClick(promise);
                    }
                }).addOnFailureListener(Objects.requireNonNull(getCurrentActivity()), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception pE) {
                        promise.reject(pE.getMessage());
                    }
                });
        // Runs right after the listeners are registered, before the init task completes.
        Log.d(TAGVALUE, str);
    }

    public void onClick(Promise promise) {
        Task<RecaptchaResultData> task = Recaptcha
                .getClient(ctx)
                .execute(
                        handleRecaptcha,
                        new RecaptchaAction(
                                new RecaptchaActionType("login")));
        // addOnSuccessListener returns the same task, so the failure listener below is attached to
        // the execute task.
        Task<RecaptchaResultData> task1 = task.addOnSuccessListener(Objects.requireNonNull(getCurrentActivity()),
                recaptchaResultData -> {
                    String tokenResult = recaptchaResultData.getTokenResult();
                    if (!tokenResult.isEmpty()) {
                        promise.resolve(tokenResult);
                    }
                });

        task1.addOnFailureListener(Objects.requireNonNull(getCurrentActivity()), new OnFailureListener() {

            @Override
            public void onFailure(Exception pE) {
                // Every failure rejects the promise, with its message as the reason.
                if (pE instanceof ApiException) {
                    String errorMessage = pE.getMessage();
                    promise.reject(errorMessage);
                    Log.d(TAG, String.valueOf(errorMessage));
                    Log.d(Value, TAG);

                } else {
                    promise.reject(pE.getMessage());
                }
            }
        });
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name.
        return "RecaptchaModule";
    }

}
