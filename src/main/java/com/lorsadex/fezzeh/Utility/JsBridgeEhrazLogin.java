/*
 * Receives login form events from a web page through JavaScript interface methods and sends the
 * credentials to the server to obtain a token. Each request captures an AppAuthSession generation
 * at its start. Saving credentials, tracking the call and applying the result each happen only
 * while that generation is still current, so work from a replaced session is dropped. A username
 * kept from the "continue" step fills in a blank name on the later submit, but only if it was
 * stored under the same generation. The outcome is published through MyApp.setCheckGetToken: 1
 * after a token is saved, 0 on a rejected or failed request.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.EhrazLogin;
import com.lorsadex.fezzeh.MyApp;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JsBridgeEhrazLogin {

    private static final String TAG = "web_view";

    /**
     * Held weakly so the bridge does not keep a closed activity alive.
     */
    private final WeakReference<Activity> actRef;
    APIInterface requestAPI;

    /**
     * Written and read from JavaScript interface calls, so it is volatile. GUserName only counts
     * when usernameGeneration equals the generation of the current request; -1 marks that no name
     * is stored.
     */
    private volatile String GUserName = "";
    private volatile long usernameGeneration = -1L;

    public JsBridgeEhrazLogin(Activity activity) {
        this.actRef = new WeakReference<>(activity);
        AppAuthSession.registerBridge(this);
    }

    @JavascriptInterface
    public void onLoginButtonClicked(String strName, String strPass, String strAdmissionId) {
        requestToken(strName, strPass, strAdmissionId);
    }
    @JavascriptInterface
    public void onLoginContinueClicked(String strName) {

        // Blank names are ignored, so any name remembered earlier stays in place.
        if (strName != null && !strName.trim().isEmpty()) {
            long generation = AppAuthSession.generation();
            AppAuthSession.runIfCurrent(generation,
                    () -> {
                        GUserName = Tools.toEnglishDigits(strName).trim();
                        usernameGeneration = generation;
                    });
        }

    }

    /**
     * Takes exactly the same path as a login submit.
     */
    @JavascriptInterface
    public void onForgotClicked(String strName, String strPass, String strAdmissionId) {
        requestToken(strName, strPass, strAdmissionId);
    }

    /**
     * After this call, requestToken no longer falls back to a remembered name.
     */
    public void clearRememberedUser() {
        GUserName = "";
        usernameGeneration = -1L;
    }

    private void requestToken(String strName, String strPass, String strAdmissionId) {
        Activity activity = actRef.get();
        // If the activity is gone, nothing is sent and no token flag is set.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        Context context = activity.getApplicationContext();
        long generation = AppAuthSession.generation();
        if (!AppAuthSession.isCurrent(generation)) {
            return;
        }

        // A blank strName falls back to GUserName only if it was stored under this generation. For
        // example, strName "  " with a stale usernameGeneration gives "", and the request stops
        // below.
        String userName =
                strName == null || strName.trim().isEmpty()
                        ? (usernameGeneration == generation ? GUserName : "")
                        : strName;

        userName =
                userName == null
                        ? ""
                        : Tools.toEnglishDigits(userName).trim();

        // A missing name or password ends the request silently, without calling setCheckGetToken.
        if (userName.isEmpty()
                || strPass == null
                || strPass.trim().isEmpty()) {
            return;
        }

        try {
            // A failure to save is only logged; the login request still goes ahead.
            AppAuthSession.saveCredentials(generation, context, userName, strPass);
        } catch (GeneralSecurityException | IOException e) {
            Log.w("EhrazLogin", "Could not save login details", e);
        }

        // Checked again because saving takes time and the session may have changed meanwhile.
        if (!AppAuthSession.isCurrent(generation)) {
            return;
        }

        String nodeBaseUrl = "https://campus-server.example/api/";
        APIInterface loginAPI = APIClient.getClient(nodeBaseUrl,context).create(APIInterface.class);


        EhrazLogin objEhraz = new EhrazLogin(userName,
                strPass,
                Build.MANUFACTURER+" ("+Build.MODEL+")",
                Build.VERSION.RELEASE+" ("+Build.VERSION.SDK_INT+")",
                strAdmissionId);

        Call<List<EhrazLogin>> EhrazLoginCall =  loginAPI.AddEhrazLogin(objEhraz);
        // If AppAuthSession will not track the call for this generation, the call is never
        // enqueued.
        if (!AppAuthSession.trackLogin(generation, EhrazLoginCall)) {
            return;
        }
        EhrazLoginCall.enqueue(new Callback<List<EhrazLogin>>() {
            @Override
            public void onResponse(Call<List<EhrazLogin>> call, Response<List<EhrazLogin>> response) {
                // Untracked before the generation check, so a stale response still removes its
                // call.
                AppAuthSession.untrackLogin(call);
                if (!AppAuthSession.isCurrent(generation)) {
                    return;
                }

                List<EhrazLogin> ehrazResponse = response.body();
                // A token counts only when the first list item's element is "UserToken"; that
                // item's result is stored as the token.
                if (response.isSuccessful() && ehrazResponse != null
                        && !ehrazResponse.isEmpty()
                        && ehrazResponse.get(0) != null
                        && "UserToken".equals(ehrazResponse.get(0).getElement())){

                    AppAuthSession.runIfCurrent(generation,
                            () -> {
                                boolean saved =
                                        AppAuthSession.saveToken(
                                                generation,
                                                context,
                                                ehrazResponse.get(0).getResult());

                                // If saveToken returns false, the flag is left unchanged rather
                                // than set to 0.
                                if (saved) {
                                    MyApp.setCheckGetToken(1);
                                }
                            });
                }else {
                    AppAuthSession.runIfCurrent(generation,
                            () -> MyApp.setCheckGetToken(0));
                }

            }

            @Override
            public void onFailure(Call<List<EhrazLogin>> call, Throwable t) {
                AppAuthSession.untrackLogin(call);
                // A cancelled call reports nothing.
                if (call.isCanceled()) {
                    return;
                }

                AppAuthSession.runIfCurrent(generation,
                        () -> MyApp.setCheckGetToken(0));
            }
        });

    }
}
