/*
 * Storage places a save entry can name, chosen from its fileType text.
 */
package com.norvinor.main.config;

public enum StorageType {
    SD_CARD,
    DATA,
    ASSETS
}
