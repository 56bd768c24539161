/*
 * Gives the process one AppConfig, created lazily with double-checked locking. The first
 * getModuleConfig call reads the config asset and parses it into a ModuleConfig, and later calls
 * return that same object. A missing or unreadable asset becomes an IllegalStateException.
 */
package com.norvinor;

import android.content.Context;

import com.norvinor.main.config.ModuleConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the module configuration read once from the asset "25game/config.json".
 */
public class AppConfig {
    private static final String CONFIG_ASSET = "25game/config.json";
    /**
     * Volatile, so a thread that sees a non-null instance also sees a fully built object.
     */
    private static volatile AppConfig instance;
    private ModuleConfig moduleConfig;

    public static AppConfig getInstance() {
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig();
                }
            }
        }
        return instance;
    }

    public synchronized ModuleConfig getModuleConfig(Context context) {
        if (moduleConfig == null) {
            ModuleConfig config = new ModuleConfig();
            config.loadFromJson(readAsset(context, CONFIG_ASSET));
            // Stored only after loadFromJson returns, so if reading the asset throws, moduleConfig
            // stays null and the next call tries again.
            moduleConfig = config;
        }
        return moduleConfig;
    }

    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The text is decoded only once the whole asset is buffered, so a multi-byte UTF-8
            // character split across two 2048-byte reads still decodes whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("missing asset " + name, e);
        }
    }
}
