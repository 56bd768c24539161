/*
 * One value type carries the settings of every module kind: an on/off switch, a splash time, a
 * speed type, toast and dialog text, a launch target, or a list of save file entries. Each static
 * parser builds a fresh option from JSON object text and sets only the fields its kind uses, so
 * the others keep the defaults declared below. The save parser nests one option per file entry in
 * items. The path, encryption and storage helpers then walk that list in order, so index i means
 * the same entry in each of their results. Parse failures are rethrown unchanged through
 * sneakyThrow.
 */
package com.norvinor.main.config;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public  class ModuleOption {
    /**
     * Defaults kept when a key is absent or JSON null: closed, time 3000, type 1, count 0 and
     * empty strings.
     */
    private boolean open = false;
    private long time = 3000;
    private int type = 1;
    private int count = 0;
    private String title = "";
    private String leftText = "";
    private String rightText = "";
    private String rightUrl = "";
    private String message = "";

    /**
     * Used only by save file entries built by parseFileEntry.
     */
    private String fileType = "";
    private String fileSave = "";
    private String filePath = "";
    private boolean encrypt = false;

    /**
     * Null except on a save option parsed with isOpen true, where it holds one entry per list
     * element, possibly none. Unlike the text fields above, activityName defaults to null.
     */
    private List<ModuleOption> items;
    private String activityName;

    public static ModuleOption parseSplash(String jsonString) {
        try {
            ModuleOption moduleOption = new ModuleOption();
            JSONObject jsonObject = new JSONObject(jsonString);
            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // keeps the default. A value that cannot be read as the requested type makes the
            // getter throw JSONException, which is rethrown as it is; the same holds in every
            // parser below.
            if (!jsonObject.isNull("isOpen")) {
                moduleOption.setOpen(jsonObject.getBoolean("isOpen"));
            }
            if (!jsonObject.isNull("time")) {
                moduleOption.setTime(jsonObject.getLong("time"));
            }
            return moduleOption;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static ModuleOption parseSpeed(String jsonString) {
        try {
            ModuleOption moduleOption = new ModuleOption();
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull("isOpen")) {
                moduleOption.setOpen(jsonObject.getBoolean("isOpen"));
            }
            if (!jsonObject.isNull("type")) {
                moduleOption.setType(jsonObject.getInt("type"));
            }
            return moduleOption;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Shared by the modules that need only the on/off flag.
     */
    public static ModuleOption parseSwitch(String jsonString) {
        try {
            ModuleOption moduleOption = new ModuleOption();
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull("isOpen")) {
                moduleOption.setOpen(jsonObject.getBoolean("isOpen"));
            }
            return moduleOption;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static ModuleOption parseToast(String jsonString) {
        try {
            ModuleOption moduleOption = new ModuleOption();
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull("isOpen")) {
                moduleOption.setOpen(jsonObject.getBoolean("isOpen"));
            }
            if (!jsonObject.isNull("count")) {
                moduleOption.setCount(jsonObject.getInt("count"));
            }
            if (!jsonObject.isNull("message")) {
                moduleOption.setMessage(jsonObject.getString("message"));
            }
            return moduleOption;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reads the same three fields as parseToast, plus title, leftText, rightText and rightUrl.
     */
    public static ModuleOption parseDialog(String jsonString) {
        try {
            ModuleOption moduleOption = new ModuleOption();
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull("isOpen")) {
                moduleOption.setOpen(jsonObject.getBoolean("isOpen"));
            }
            if (!jsonObject.isNull("count")) {
                moduleOption.setCount(jsonObject.getInt("count"));
            }
            if (!jsonObject.isNull("message")) {
                moduleOption.setMessage(jsonObject.getString("message"));
            }
            if (!jsonObject.isNull("title")) {
                moduleOption.setTitle(jsonObject.getString("title"));
            }
            if (!jsonObject.isNull("leftText")) {
                moduleOption.setLeftText(jsonObject.getString("leftText"));
            }
            if (!jsonObject.isNull("rightText")) {
                moduleOption.setRightText(jsonObject.getString("rightText"));
            }
            if (!jsonObject.isNull("rightUrl")) {
                moduleOption.setRightUrl(jsonObject.getString("rightUrl"));
            }
            return moduleOption;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Parses one element of a save list. It reads no isOpen, so an entry is always closed, and
     * getStorageType picks its location from fileType.
     */
    public static ModuleOption parseFileEntry(String jsonString) {
        try {
            ModuleOption option = new ModuleOption();
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull("fileType")) {
                option.setFileType(jsonObject.getString("fileType"));
            }
            if (!jsonObject.isNull("fileSave")) {
                option.setFileSave(jsonObject.getString("fileSave"));
            }
            if (!jsonObject.isNull("filePath")) {
                option.setFilePath(jsonObject.getString("filePath"));
            }
            if (!jsonObject.isNull("isEncrypt")) {
                option.setEncrypt(jsonObject.getBoolean("isEncrypt"));
            }

            return option;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The list is read only when isOpen is true. In that case a missing list key throws
     * JSONException, and an element that is not an object throws ClassCastException; both are
     * rethrown. A closed save option keeps items null. Each element is turned back into text and
     * parsed by parseFileEntry, keeping the array order.
     */
    public static ModuleOption parseSave(String jsonString) {
        try {
            ModuleOption option = new ModuleOption();
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull("isOpen")) {
                option.setOpen(jsonObject.getBoolean("isOpen"));
            }
            if (option.isOpen()) {
                List<ModuleOption> items = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(jsonObject.getString("list"));
                // An empty array still ends with items set to an empty list, not null.
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ModuleOption item = ModuleOption.parseFileEntry(((JSONObject) jsonArray.get(i)).toString());
                        items.add(item);
                    }
                }
                option.setItems(items);
            }
            return option;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reads the same way as parseSwitch.
     */
    public static ModuleOption parseMigrate(String jsonString) {
        try {
            ModuleOption moduleOption = new ModuleOption();
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull("isOpen")) {
                moduleOption.setOpen(jsonObject.getBoolean("isOpen"));
            }
            return moduleOption;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reads no isOpen, so a launch option is always closed and only activityName is set.
     */
    public static ModuleOption parseLaunch(String jsonString) {
        try {
            ModuleOption moduleOption = new ModuleOption();
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull("activityName")) {
                moduleOption.setActivityName(jsonObject.getString("activityName"));
            }
            return moduleOption;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // 原样抛出异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no throws
        // clause. The cast is erased at runtime, so a checked exception passes through unchecked.
        throw (T) throwable;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCount(int count) {
        this.count = count;
    }

     public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLeftText(String leftText) {
        this.leftText = leftText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    public void setRightUrl(String rightUrl) {
        this.rightUrl = rightUrl;
    }

    public void setFileSave(String fileSave) {
        this.fileSave = fileSave;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public void setItems(List<ModuleOption> items) {
        this.items = items;
    }

    public boolean isOpen() {
        return open;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getLeftText() {
        return leftText;
    }

    public String getRightText() {
        return rightText;
    }

    public String getRightUrl() {
        return rightUrl;
    }

    /**
     * Appends "|" after each fileSave, then cuts the final one: entries a and b give "a|b". No
     * entries give "".
     */
    public String getFileSaves() {
        StringBuilder result = new StringBuilder();
        for (ModuleOption item : this.items) {
            result.append(item.fileSave).append("|");
        }
        return result.substring(0, Math.max(result.length() - 1, 0));
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Builds one absolute path per save entry, in list order, joined by "|". An sdcard entry
     * appends its filePath to the external storage root, so a root of /storage/emulated/0 with
     * filePath /Saves gives /storage/emulated/0/Saves. Any other entry gives the parent of the
     * app's files directory and does not use its filePath. Throws NullPointerException when items
     * is null.
     */
    public String getResolvedPaths(Context context) {
        StringBuilder result = new StringBuilder();
        for (ModuleOption item : this.items) {
            String filePath = item.getFilePath();
            String tempPath;
            if (item.getStorageType() == StorageType.SD_CARD){
                tempPath = Environment.getExternalStorageDirectory().toString() + filePath;
            } else {
                tempPath = context.getFilesDir().getParent();
            }
            // Collapses a doubled slash, such as one from a filePath that starts with two slashes.
            // String.replace makes one pass, so three slashes become two.
            tempPath = tempPath.replace("//", "/");
            result.append(tempPath).append("|");
        }
        // Math.max keeps the cut at 0 for an empty list, where the builder is empty and length
        // minus one would be -1.
        return result.substring(0, Math.max(result.length() - 1, 0));
    }

    /**
     * Only the exact, case-sensitive text sdcard maps to SD_CARD. An empty, unknown or differently
     * cased fileType maps to DATA, and ASSETS is never returned here.
     */
    public StorageType getStorageType() {
        if (fileType.equals("sdcard")) {
            return StorageType.SD_CARD;
        } else {
            return StorageType.DATA;
        }
    }

    /**
     * Copies each entry's encrypt flag in list order. An empty list gives an empty array, and a
     * null items list throws NullPointerException.
     */
    public boolean[] getEncryptStates() {
        boolean[] encryptStates = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            encryptStates[i] = items.get(i).isEncrypt();
        }
        return encryptStates;
    }
    public boolean isEncrypt() {
        return encrypt;
    }

    /**
     * Returns the live list, not a copy, and null when no save list was parsed.
     */
    public List<ModuleOption> getItems() {
        return items;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

}
