/*
 * Holds the feature switches and settings read from one JSON text. loadFromJson reads each module
 * key, hands its value to the matching ModuleOption parser, and stores the result in a field; the
 * getters then read those options, mostly one flag or value each. loadFromJson must run before any
 * getter, because every field starts null and a getter would throw NullPointerException. A key
 * that is missing or JSON null gets a default ModuleOption, which is closed, so its flag reads
 * false.
 */
package com.norvinor.main.config;

import android.content.Context;

import org.json.JSONObject;

public class ModuleConfig {
    /**
     * Each field is set anew on every loadFromJson call and is null until the first call.
     */
    private ModuleOption speedModule;
    private ModuleOption splashModule;
    private ModuleOption modMenuModule;
    private ModuleOption clickModule;
    private ModuleOption realNameModule;
    private ModuleOption checkUpdateModule;
    private ModuleOption toastModule;
    private ModuleOption dialogModule;
    private ModuleOption saveModule;
    private ModuleOption migrateModule;
    private ModuleOption translateModule;
    private ModuleOption launchModule;

    /**
     * Parses the text as a JSON object and fills all twelve module fields in turn. Each present
     * value is read with getString and parsed again by its module's parser, which expects JSON
     * object text. Any failure, such as malformed text or a value of the wrong type, is rethrown
     * as it is. Fields assigned before the failure keep their new values, and the rest keep their
     * old ones.
     */
    public void loadFromJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull("splashModule")) {
                splashModule = ModuleOption.parseSplash(jsonObject.getString("splashModule"));
            } else {
                splashModule = new ModuleOption();
            }
            if (!jsonObject.isNull("speedModule")) {
                speedModule = ModuleOption.parseSpeed(jsonObject.getString("speedModule"));
            } else {
                speedModule = new ModuleOption();
            }
            if (!jsonObject.isNull("clickModule")) {
                clickModule = ModuleOption.parseSwitch(jsonObject.getString("clickModule"));
            } else {
                clickModule = new ModuleOption();
            }
            if (!jsonObject.isNull("realNameModule")) {
                realNameModule = ModuleOption.parseSwitch(jsonObject.getString("realNameModule"));
            } else {
                realNameModule = new ModuleOption();
            }
            if (!jsonObject.isNull("checkUpdateModule")) {
                checkUpdateModule = ModuleOption.parseSwitch(jsonObject.getString("checkUpdateModule"));
            } else {
                checkUpdateModule = new ModuleOption();
            }
            if (!jsonObject.isNull("modMenuModule")) {
                modMenuModule = ModuleOption.parseSwitch(jsonObject.getString("modMenuModule"));
            } else {
                modMenuModule = new ModuleOption();
            }
            if (!jsonObject.isNull("toastModule")) {
                toastModule = ModuleOption.parseToast(jsonObject.getString("toastModule"));
            } else {
                toastModule = new ModuleOption();
            }
            if (!jsonObject.isNull("dialogModule")) {
                dialogModule = ModuleOption.parseDialog(jsonObject.getString("dialogModule"));
            } else {
                dialogModule = new ModuleOption();
            }
            if (!jsonObject.isNull("saveModule")) {
                saveModule = ModuleOption.parseSave(jsonObject.getString("saveModule"));
            } else {
                saveModule = new ModuleOption();
            }
            if (!jsonObject.isNull("migrateModule")) {
                migrateModule = ModuleOption.parseMigrate(jsonObject.getString("migrateModule"));
            } else {
                migrateModule = new ModuleOption();
            }
            if (!jsonObject.isNull("translateModule")) {
                translateModule = ModuleOption.parseSwitch(jsonObject.getString("translateModule"));
            } else {
                translateModule = new ModuleOption();
            }
            if (!jsonObject.isNull("launchModule")) {
                launchModule = ModuleOption.parseLaunch(jsonObject.getString("launchModule"));
            } else {
                launchModule = new ModuleOption();
            }
        } catch (Throwable throwable) {
            // The throw keyword only tells the compiler this path ends; sneakyThrow itself always
            // throws, so no value is ever returned.
            throw sneakyThrow(throwable);
        }
    }

    // 原样抛出异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public boolean isSplashOpen() {
        return splashModule.isOpen();
    }

    /**
     * Returns 3000 when the splash key or its time field is absent.
     */
    public long getSplashTime(){
        return splashModule.getTime();
    }

    public boolean isSpeedOpen() {
        return speedModule.isOpen();
    }

    /**
     * Returns 1 when the speed key or its type field is absent.
     */
    public int getSpeedType(){
        return speedModule.getType();
    }

    public boolean isModMenuOpen() {
        return modMenuModule.isOpen();
    }

    public boolean isClickOpen() {
        return clickModule.isOpen();
    }

    public boolean isRealNameOpen() {
        return realNameModule.isOpen();
    }

    public boolean isCheckUpdateOpen() {
        return checkUpdateModule.isOpen();
    }

    /**
     * Returns an empty string when the toast key or its message is absent.
     */
    public String getToastMessage(){
        return toastModule.getMessage();
    }

    public boolean isToastOpen() {
        return toastModule.isOpen();
    }

    public int getToastCount() {
        return toastModule.getCount();
    }


    /**
     * True if either popup kind is switched on; their counts stay separate in getToastCount and
     * getDialogCount.
     */
    public boolean isToastOrDialogOpen() {
        return toastModule.isOpen() || dialogModule.isOpen();
    }

    public boolean isDialogOpen() {
        return dialogModule.isOpen();
    }

    public int getDialogCount() {
        return dialogModule.getCount();
    }

    /**
     * Each entry's fileSave joined by "|", e.g. a.sav and b.sav give "a.sav|b.sav", and no
     * entries give "". The save module must be open.
     */
    public String getSaveFilePaths() {
        return saveModule.getFileSaves();
    }

    /**
     * The paths come in the same order as getSaveFilePaths, so the i-th part of each belongs to
     * the same entry. Like that method, it needs the save module open, since items stay null
     * otherwise.
     */
    public String getSaveResolvedPaths(Context context) {
        return saveModule.getResolvedPaths(context);
    }

    /**
     * True only when saving is on and at least one entry is of sdcard type with an empty filePath.
     * For example, entries {sdcard, ""} and {data} give true, but a single {sdcard, "/x"} gives
     * false. The early return also keeps the loop off the items list, which is null when the save
     * module is closed.
     */
    public boolean isSdCardSaveEnabled() {
        if (!saveModule.isOpen()) {
            return false;
        }
        boolean hasSdcardOption = false;
        for (ModuleOption moduleOption : saveModule.getItems()) {
            if (moduleOption.getStorageType() == StorageType.SD_CARD) {
                if (moduleOption.getFilePath().isEmpty()) {
                    hasSdcardOption = true;
                }
            }
        }
        return saveModule.isOpen() && hasSdcardOption;
    }

    /**
     * One flag per save entry, index-matched with the two path strings; needs the save module
     * open.
     */
    public boolean[] getSaveEncryptStates() {
        return saveModule.getEncryptStates();
    }


    public boolean isTranslateOpen() {
        return translateModule.isOpen();
    }

    public boolean isSaveOpen() {
        return saveModule.isOpen();
    }

    public boolean isMigrateOpen() {
        return migrateModule.isOpen();
    }

    /**
     * Only click, speed, mod menu and translate count here; splash, toast, dialog, save, migrate
     * and the rest are not checked.
     */
    public boolean isAnyFeatureEnabled() {
        return this.clickModule.isOpen() || this.speedModule.isOpen() || this.modMenuModule.isOpen() || this.translateModule.isOpen();
    }

    /**
     * Returns null, not an empty string, when the launch key or its activityName is absent.
     */
    public String getLaunchActivity() {
        return launchModule.getActivityName();
    }

    /**
     * Returns the live option, so calling its setters changes what the dialog getters here report.
     */
    public ModuleOption getDialogModule() {
        return dialogModule;
    }
}
