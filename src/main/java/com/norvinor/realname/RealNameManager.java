/*
 * Enforces real-name and minor play-time rules for a game process. One shared instance, created
 * through getInstance, registers a lifecycle tracker that keeps a stack of activities and re-runs
 * the check on every resume. Real-name JSON is loaded from an encrypted file on external storage,
 * then from SharedPreferences, then from the market's content provider. checkRealNameStatus walks
 * its flags and either calls the listener or shows a blocking dialog. For minors a Handler ticks
 * once a minute, stores today's minutes through RealNameStorage under todayKey(), and shows the
 * limit dialog at 60.
 */
package com.norvinor.realname;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Base64;

import com.norvinor.AiwuLog;
import com.norvinor.realname.result.ActivityResultHelper;
import com.norvinor.realname.result.ResultCallback;
import com.norvinor.util.DeviceUtils;

import java.io.File;
import java.io.FileReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResultCallback so the result of the market's authentication activity, started from
 * the real-name dialog, arrives in onResult.
 */
public class RealNameManager implements ResultCallback {
    /**
     * Eight bytes, the DES block size that CBC mode requires for its IV; every decrypt call shares
     * this array.
     */
    private static byte[] iv = {0x1, 0x4, 0x5, 0x4, 0x7, 0x9, 0x0, 0x8}; // DES/CBC 的初始向量
    private final Context appContext;
    private OnRealNameListener listener;
    /**
     * Today's minute count, written to storage under todayKey() on each tick and on pause, so a
     * later start resumes from the stored total.
     */
    private int playedMinutes = 0; // 已经游玩的时间
    private AlertDialog timeLimitDialog; // 游戏超限弹窗
    private AlertDialog restrictedTimeDialog; // 游戏时间限制弹窗
    private AlertDialog realNameDialog; // 请实名认证弹窗
    /**
     * Set to true only on the minor path in checkRealNameStatus; pause and resume use it to decide
     * whether to stop and restart the ticks.
     */
    private boolean timerRunning = false;

    /**
     * Each message with what == 1 stands for one minute. The handler increments, persists, and
     * then either shows the limit dialog or schedules the next tick, so the chain ends by itself
     * at 60. Example: resuming at 58 gives two ticks, 59 and then 60, and at 60 the dialog appears
     * and no further message is sent.
     */
    protected Handler timerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                playedMinutes++;
                RealNameStorage.putInt(appContext, todayKey(), playedMinutes);

                if (playedMinutes >= 60) {
                    showTimeLimitDialog();
                } else {
                    timerHandler.sendEmptyMessageDelayed(1, 60 * 1000);
                }
            }
            return true;
        }
    });


    /**
     * volatile so the double-checked locking in getInstance sees a fully built object.
     */
    private static volatile RealNameManager instance;
    /**
     * Activities in the order they were added; the last one is where dialogs attach.
     */
    private final LinkedList<Activity> activityStack = new LinkedList<>();

    /**
     * Registered on the Application in the constructor, so it sees only activities created after
     * the first getInstance call.
     */
    public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityStack.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Application application = activity.getApplication();
            activityStack.remove(activity);
            if (activityStack.size() == 0) {
                application.unregisterActivityLifecycleCallbacks(new ActivityLifecycleTracker());
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Saves the count and drops the pending tick, so time spent in the background is not
            // counted.
            if (timerRunning) {
                RealNameStorage.putInt(activity, todayKey(), playedMinutes);
                timerHandler.removeMessages(1);
            }

            // Closes any open dialog before the window is paused; on resume checkRealNameStatus
            // shows whichever dialog still applies.
            if (timeLimitDialog != null && timeLimitDialog.isShowing()) {
                timeLimitDialog.dismiss();
            }
            if (restrictedTimeDialog != null && restrictedTimeDialog.isShowing()) {
                restrictedTimeDialog.dismiss();
            }
            if (realNameDialog != null && realNameDialog.isShowing()) {
                realNameDialog.dismiss();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Reloads the data on every resume so that changes written by the market app, to the
            // file or the provider, are picked up before the check runs again.
            loadRealNameData(activity.getApplication());
            checkRealNameStatus();
            if (timerRunning) {
                // Takes the count from storage and restarts a full one-minute delay. The
                // removeMessages call stops a second chain when the check above has already
                // scheduled one.
                playedMinutes = RealNameStorage.getInt(activity, todayKey(), 0);
                timerHandler.removeMessages(1);
                timerHandler.sendEmptyMessageDelayed(1, 60 * 1000);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
    }

    /**
     * Attaches to the current activity and inserts the allowed window from getPlayTime() into the
     * message; the only button ends the process.
     */
    private void showRestrictedTimeDialog() {
        final Activity activity = currentActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("温馨提示");
        builder.setMessage("为保护未成年人身心健康成长，根据相关政策要求，未成年玩家只可在周五、周六、周日以及法定节假日的" + getPlayTime() + "登录游戏，其他时间无法登录游戏");
        builder.setCancelable(false);

        builder.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0); // 杀进程
            }
        });

        // Dismisses any earlier copy before replacing the field, so a single copy of this dialog
        // is showing.
        if (restrictedTimeDialog != null && restrictedTimeDialog.isShowing()) {
            restrictedTimeDialog.dismiss();
        }
        restrictedTimeDialog = builder.create();
        restrictedTimeDialog.setCanceledOnTouchOutside(false);
        restrictedTimeDialog.show();
    }

    private void showTimeLimitDialog() {
        Activity activity = currentActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("温馨提示");
        builder.setMessage("您今日累计游戏时间已经超过1个小时，根据相关政策要求，您今日将无法继续游戏。请合理安排游戏时间，劳逸结合。\n点击确定即可退出游戏。");
        builder.setCancelable(false);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0); // 杀进程
            }
        });

        if (timeLimitDialog != null && timeLimitDialog.isShowing()) {
            timeLimitDialog.dismiss();
        }
        timeLimitDialog = builder.create();
        timeLimitDialog.setCanceledOnTouchOutside(false);
        timeLimitDialog.show();
    }

    /**
     * The positive button opens the market's authentication activity through ActivityResultHelper
     * with this manager as the callback, so the outcome comes back in onResult.
     */
    private void showRealNameDialog() {
        final Activity activity = currentActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("实名提醒");
        builder.setMessage("您还未进行实名认证或暂未同步实名信息！按照相关法律规定，您需要实名认证后才可以进入游戏！实名认证或同步实名信息需要跳转到示例应用中心进行！");

        builder.setPositiveButton("去跳转", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ComponentName componentName = new ComponentName("com.norvinor.market", "com.norvinor.market.ui.activity.RealNameAuthenticationForGameActivity");
                Intent intent = new Intent();
                intent.setComponent(componentName);

                ActivityResultHelper.startForResult(activity, intent, RealNameManager.this);
            }
        });

        builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0); // 杀进程
            }
        });
        builder.setCancelable(false);

        if (realNameDialog != null && realNameDialog.isShowing()) {
            realNameDialog.dismiss();
        }

        realNameDialog = builder.create();
        realNameDialog.setCanceledOnTouchOutside(false);
        realNameDialog.show();
    }


    /**
     * Base64-decodes the message and decrypts it with DES/CBC/PKCS5Padding, using the static iv
     * and the key's bytes in the default charset; DES uses the first 8 bytes of the key. It
     * returns null on the listed crypto exceptions, while other exceptions, such as malformed
     * Base64, reach the caller.
     */
    public static String decrypt(String message, String key) {
        try {
            byte[] encrypted = Base64.decode(message, Base64.DEFAULT);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return new String(cipher.doFinal(encrypted));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException |
                 InvalidKeyException
                 | BadPaddingException | IllegalBlockSizeException ex) {
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * @param activity 当前 Activity
     * @param listener 实名检测完成后的监听器
     */
    public static RealNameManager getInstance(Activity activity, OnRealNameListener listener) {
        // Double-checked creation. The listener from the first call goes to the constructor, and
        // every call replaces it at the line that follows.
        if (instance == null) {
            synchronized (RealNameManager.class) {
                if (instance == null) {
                    instance = new RealNameManager(activity.getApplication(), listener);
                }
            }
        }

        instance.setListener(listener);
        // The caller's activity already exists when the tracker is registered, so it is added
        // here; addActivity skips duplicates.
        instance.addActivity(activity);

        // Each call runs the check, so the listener may be invoked before getInstance returns.
        instance.checkRealNameStatus();
        return instance;
    }

    /**
     * 未强制检查且已安装的市场版本不高于 2370 时直接放行，否则进行实名检测
     */
    public static void checkRealName(Activity activity, OnRealNameListener listener) {
        // Example: when the check is not forced and the reported market version is 2370, the
        // listener is called directly and no instance is created; at 2371 the full check runs.
        if (!DeviceUtils.isForceCheck() && DeviceUtils.getVersionCode(activity, "com.norvinor.market") <= 2370L) {
            listener.onRealNameComplete();
        } else {
            getInstance(activity, listener);
        }
    }


    /**
     * The constructor can run only through getInstance, and it loads the data once before the
     * first check.
     */
    private RealNameManager(Application application, OnRealNameListener listener) {
        setListener(listener);
        appContext = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

        loadRealNameData(application);

    }

    /**
     * null means no usable data. The getters then fall back: isCanPlay, isRealName and isHoliday
     * return false, while isCheckAdult and isUnderAge return true, so with no data the check ends
     * at the real-name dialog.
     */
    private JSONObject gameData; // 实名数据


    /**
     * Sources are tried in order, and the first non-empty one wins. A non-empty decrypted file
     * also overwrites the stored copy. The provider's answer is read from the cursor's extras
     * under "data" and stored before parsing. When the query returns no cursor, gameData becomes
     * null.
     */
    private void loadRealNameData(Context context) {

        String realNameData = readLocalData();
        if (realNameData != null && !realNameData.isEmpty()) {
            RealNameStorage.putString(context, "realNameData", realNameData);
            AiwuLog.log("getRealNameData sd realNameData=" + realNameData);

            gameData = parseJson(realNameData);

            return;
        }

        realNameData = RealNameStorage.getString(context, "realNameData", "");
        AiwuLog.log("getRealNameData sp realNameData=" + realNameData);
        if (!realNameData.isEmpty()) {
            gameData = parseJson(realNameData);

            return;
        }

        Uri contentUri = Uri.parse("content://com.norvinor.market.RealNameContentProvider/");
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor != null) {
            String resultData = cursor.getExtras().getString("data");
            RealNameStorage.putString(context, "realNameData", resultData);

            AiwuLog.log("getRealNameData contentResolver realNameData=" + resultData);

            gameData = parseJson(resultData);

            cursor.close();
        } else {
            gameData = null;
        }


    }

    /**
     * Returns null for null, empty or malformed JSON, and callers treat null as having no data.
     */
    public JSONObject parseJson(String realNameData) {
        JSONObject jsonObject = null;
        if (realNameData == null || realNameData.isEmpty()) {
            return null;
        }
        try {
            jsonObject = new JSONObject(realNameData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject;
    }


    /**
     * Returns null when the stack is empty, and each dialog method then returns without showing
     * anything.
     */
    private Activity currentActivity() {
        if (activityStack.isEmpty()) {
            return null;
        }
        return activityStack.getLast();
    }


    /**
     * Clearing the listener after the call means it fires at most once. Later checks that pass
     * only log until setListener supplies a new one.
     */
    private void notifyListener() {
        if (listener != null) {
            AiwuLog.log("gotoNextActivity onRealNameListener != null");
            listener.onRealNameComplete();
            listener = null;
        } else {
            AiwuLog.log("gotoNextActivity onRealNameListener == null");
        }
    }

    /**
     * A missing key or a value that is not boolean gives false. JSONObject.getBoolean also accepts
     * the strings "true" and "false".
     */
    public boolean isCanPlay() {
        if (gameData == null) return false;
        if (gameData.has("isCanPlay")) {
            try {
                return gameData.getBoolean("isCanPlay");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Unlike isCanPlay, this defaults to true, so missing data keeps the adult check on.
     */
    public boolean isCheckAdult() {
        if (gameData == null) return true;
        if (gameData.has("isCheckAdult")) {
            try {
                return gameData.getBoolean("isCheckAdult");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Start and end get today's date with the given hour and minute, and both ends are inclusive.
     * Example: for 20:00-21:00 at 20:30 it returns true; at 21:30 it returns false.
     */
    public boolean isInPlayWindow(int startHour, int startMinute, int endHour, int endMinute) {
        // 判断当前是否在可玩时间段内，开始不早于结束时按跨天处理
        long systemTime = System.currentTimeMillis();
        Time now = new Time();
        now.set(systemTime);
        Time start = new Time();
        start.set(systemTime);
        start.hour = startHour;
        start.minute = startMinute;
        Time end = new Time();
        end.set(systemTime);
        end.hour = endHour;
        end.minute = endMinute;
        boolean canPlay;
        if (!start.before(end)) {
            canPlay = true;
            // Overnight case. Example: for 22:00-02:00 at 01:00, start moves to yesterday 22:00
            // and now lies between that and today 02:00, so the result is true. At 23:00 now is
            // after 02:00, but modifyEnd is today 22:00 and now is not before it, so the result is
            // also true.
            start.set(start.toMillis(true) - 1000 * 60 * 60 * 24);
            if (!now.before(start) && !now.after(end)) {
                canPlay = true;
            } else {
                canPlay = false;
                Time modifyEnd = new Time();
                modifyEnd.set(start.toMillis(true) + 1000 * 60 * 60 * 24);
                if (!now.before(modifyEnd)) {
                    canPlay = true;
                }
            }

        } else {
            if (!now.before(start) && !now.after(end)) {
                canPlay = true;
            } else {
                canPlay = false;
            }
        }
        return canPlay;
    }

    /**
     * Compares the "isHoliday" string with todayKey(), so the value must be a single date in the
     * same yyyy年MM月dd日 form, and it counts as a holiday only on that exact day.
     */
    public boolean isHoliday() {
        if (gameData == null) return false;


        if (gameData.has("isHoliday")) {
            String isHoliday = "";
            try {
                isHoliday = gameData.getString("isHoliday");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isHoliday.isEmpty()) {
                return false;
            }

            String todayKey = todayKey();
            return isHoliday.equals(todayKey);
        }
        return false;
    }

    public boolean isRealName() {
        if (gameData == null) return false;

        if (gameData.has("isRealName")) {
            try {
                return gameData.getBoolean("isRealName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Defaults to true, so a real-name record without an age flag is treated as a minor.
     */
    public boolean isUnderAge() {
        if (gameData == null) return true;
        if (gameData.has("isUnderAge")) {
            try {
                return gameData.getBoolean("isUnderAge");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void setListener(OnRealNameListener listener) {
        this.listener = listener;
    }

    /**
     * Accepts only resultCode 0 with an Intent. An empty "data" extra returns without any change.
     * Otherwise the new JSON is stored, parsed and checked again.
     */
    @Override
    public void onResult(int resultCode, Intent data) {
        if (resultCode == 0 && data != null) {
            String realName = data.getStringExtra("data");

            AiwuLog.log("realName onActivityResult resultData=" + realName);

            if (realName == null || realName.isEmpty()) {
                return;
            }
            RealNameStorage.putString(currentActivity(), "realNameData", realName);
            gameData = parseJson(realName);

            if (realNameDialog != null && realNameDialog.isShowing()) {
                realNameDialog.dismiss();
            }

            checkRealNameStatus();
        }
    }

    public void addActivity(Activity activity) {
        // The lifecycle tracker may have added it already.
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }


    /**
     * 判断当前是否可以游戏
     */
    public boolean canPlayNow() {

        String playTime = getPlayTime();

        boolean isHoliday = isHoliday();

        String[] playWindow = playTime.split("-");
        int startHour = Integer.parseInt(playWindow[0].split(":")[0]);
        int startMin = Integer.parseInt(playWindow[0].split(":")[1]);
        int endHour = Integer.parseInt(playWindow[1].split(":")[0]);
        int endMin = Integer.parseInt(playWindow[1].split(":")[1]);
        //判断是否为周一~周四，是否为节假日
        int dayOfWeek = getDayOfWeek();
        // Monday to Thursday are refused unless today is the listed holiday; Friday to Sunday go
        // on to the window check.
        if (dayOfWeek >= 2 && dayOfWeek <= 5 && !isHoliday) { //周日时 dayOfWeek == 1，周一时 dayOfWeek == 2
            return false;
        } else {
            return isInPlayWindow(startHour, startMin, endHour, endMin);
        }
    }

    /**
     * Decision order: adult check off or isCanPlay set means pass; not real-named shows the
     * real-name dialog; an adult passes; a minor must be inside the allowed days and window and
     * under 60 minutes today, or is blocked by the matching dialog.
     */
    public void checkRealNameStatus() {
        if (isCheckAdult()) {
            AiwuLog.log("checkRealNameStatus isCheckAdult()");
            if (isCanPlay()) {
                AiwuLog.log("checkRealNameStatus isCanPlay()");

                notifyListener();
            } else if (isRealName()) {
                AiwuLog.log("checkRealNameStatus isRealName()");
                if (isUnderAge()) {
                    AiwuLog.log("checkRealNameStatus isUnderAge()");
                    if (canPlayNow()) {
                        AiwuLog.log("checkRealNameStatus checkCanPlayGame()");
                        // Reads the stored count rather than the field, so a fresh process resumes
                        // today's total.
                        int realPlayedMinutes = RealNameStorage.getInt(appContext, todayKey(), 0);

                        if (realPlayedMinutes < 60) {
                            AiwuLog.log("checkRealNameStatus <60()");
                            playedMinutes = realPlayedMinutes;

                            timerRunning = true; // 小于60分钟才启动
                            // Clears any pending tick so that repeated checks, for example on each
                            // resume, never run two minute chains at once.
                            timerHandler.removeMessages(1);
                            timerHandler.sendEmptyMessageDelayed(1, 60 * 1000);
                            notifyListener();
                        } else {
                            showTimeLimitDialog();
                        }
                    } else {
                        AiwuLog.log("checkRealNameStatus !checkCanPlayGame()");
                        showRestrictedTimeDialog();
                    }
                } else {
                    AiwuLog.log("checkRealNameStatus !isUnderAge()");
                    notifyListener();
                }
            } else {
                AiwuLog.log("checkRealNameStatus !isRealName()");
                showRealNameDialog();
            }
        } else {
            AiwuLog.log("checkRealNameStatus !isCheckAdult()");
            notifyListener();
        }
    }

    /**
     * Uses the device's default time zone; a new day gives a new key, and because getInt defaults
     * to 0, the count starts over.
     */
    public String todayKey() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        return simpleDateFormat.format(new Date());
    }

    //判断今天是星期几
    public int getDayOfWeek() {
        // Calendar numbers the days from Sunday as 1 to Saturday as 7, read here in GMT+8 whatever
        // the device's own zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Reads the ".name" file in the 25game folder of external storage in 100-char chunks and
     * decrypts it. It returns "" when the folder or file is missing or any exception occurs, and
     * null when decrypt fails on a crypto error.
     */
    public String readLocalData() {
        String resultData = "";
        try {
            String sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            File sdcardFile = new File(sdcardDir);
            File filepath = new File(sdcardFile + "/25game/", ".name");

            if (!sdcardFile.exists() || !filepath.exists()) {
                return resultData;
            }

            FileReader fileReader = new FileReader(filepath);
            StringBuilder sb = new StringBuilder();
            int len = 0;
            char[] chars = new char[100];
            while ((len = fileReader.read(chars)) > 0) {
                sb.append(chars, 0, len);
            }
            fileReader.close();
            resultData = sb.toString();

            resultData = decrypt(resultData, "KEY_HERE");


        } catch (Exception e) {
            e.printStackTrace();
            resultData = "";
        }
        return resultData;
    }

    /**
     * Returns "" when there is no data or no "time" key, which canPlayNow cannot parse.
     */
    public String getPlayTime() {
        if (gameData == null) return "";
        if (gameData.has("time")) {
            try {
                return gameData.getString("time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

}
