/*
 * Asks a market web service whether a newer build of the running app exists, and can prompt the
 * user to open it. checkUpdate reads the package name and version code, requestNewVersion sends
 * them as a GET query through GetUtils, and the anonymous HttpCallBack parses the JSON reply into
 * an app id for the UpdateCallBack. showUpdateDialog stands apart: callers pass it the app id
 * received in onResult, and it opens the market through a custom URI scheme.
 */
package com.norvinor.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.norvinor.util.DeviceUtils;
import com.norvinor.util.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    final static private String UPDATE_URL = "https://search.market.example/Function_Market.aspx";

    public static void checkUpdate(Activity activity, UpdateCallBack callback) {
        String packageName = activity.getPackageName();
        long versionCode = DeviceUtils.getVersionCode(activity, packageName);
        new UpdateManager().requestNewVersion(packageName, versionCode, new HttpCallBack() {
            @Override
            public void onSuccess(String data) {
                // An empty body counts as no update and skips JSON parsing.
                if (data.isEmpty()) {
                    callback.onResult(false, 0);
                    return;
                }
                long appId = 0;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Only Code 0 counts as success; any other code leaves appId at 0.
                    if (!jsonObject.isNull("Code") && jsonObject.getInt("Code") == 0) {
                        if (!jsonObject.isNull("Data")) {
                            // Data holds a JSON array encoded as a string, so it is parsed a
                            // second time, and only the first entry's AppId is read.
                            JSONArray jsonArray = new JSONArray(jsonObject.getString("Data"));
                            if (jsonArray.length() > 0) {
                                jsonObject = jsonArray.getJSONObject(0);
                                if (!jsonObject.isNull("AppId")) {
                                    appId = jsonObject.getInt("AppId");
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON also leaves appId at 0, so it is reported as no update rather
                    // than as an error.
                    e.printStackTrace();
                }

                // A missing or non-positive AppId means no update; for example, AppId 1234 yields
                // onResult(true, 1234).
                if (appId > 0) {
                    callback.onResult(true, appId);
                } else {
                    callback.onResult(false, 0);
                }
            }

            @Override
            public void onFailure() {
                // A failed request is reported exactly like no update, so callers cannot tell the
                // two apart.
                callback.onResult(false, 0);
            }
        });
    }

    private void requestNewVersion(String packageName, long versionCode, HttpCallBack callback) {
        // Without a callback nobody would receive the result, so no request is sent.
        if (callback == null) {
            return;
        } else {
            // For package com.foo at version 7, the query becomes AppList=com.foo,7|, with no URL
            // encoding.
            GetUtils.get(UPDATE_URL + "?Act=GetAppNewVersion&AppList=" + packageName + "," + versionCode + "|", callback);
        }
    }

    public static void showUpdateDialog(Activity activity, long appId, DialogInterface.OnDismissListener dismissListener) {
        // Posting to the UI thread lets callers invoke this from any thread, such as from an
        // update callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The positive button opens the market app; the negative button gets no click
                // listener, and dismissListener is passed on to DialogUtils.
                DialogUtils.showDialogWithNegative(activity, "温馨提示", "检测到游戏存在新版本，是否去更新？", "去更新",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without an installed app for this scheme there is nothing to
                                // open, and the game goes on as after 下次再说.
                                String updateUrl = "25scheme://com.norvinor.market/splash?AppId=" + appId;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                                try {
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, "下次再说", null, false, dismissListener);
            }
        });
    }
}
