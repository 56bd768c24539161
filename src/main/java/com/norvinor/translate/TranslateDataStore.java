/*
 * Keeps the translation API ID and secret in a two-line text file under external storage, with the
 * ID first and the secret second.
 */
package com.norvinor.translate;

import android.os.Environment;
import android.text.TextUtils;

import com.norvinor.translate.util.FileUtils;

public class TranslateDataStore {
    private static final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/25game";
    private static final String dataDir = baseDir + "/translateData";//配置文件目录
    public static String[] readTranslateData(){
        String fileData = FileUtils.readTextFile(getDataFilePath());
        if(TextUtils.isEmpty(fileData)){
            return null;
        }
        // Text "id\nsecret" splits into two parts, and split drops a trailing newline; text with
        // one line or three lines gives null.
        String[] strings = fileData.split("\\n");
        if(strings.length != 2){
            return null;
        }
        return strings;
    }

    public static String getDataFilePath(){
        String dataFilePath = dataDir + "/.data.aiwu";//配置文件
        return dataFilePath;
    }

    public static void saveTranslateData(String appId, String appSecret){
        // Nothing is written unless both values are non-empty.
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)){
            return;
        }
        FileUtils.writeTextFile(getDataFilePath(), appId + "\n" + appSecret);
    }
}
