/*
 * Static java.io helpers for making directories and files, reading whole files as bytes or
 * strings, writing strings, and MD5 hashing through Digest. Failures come back as false or null
 * after the stack trace is printed, not as exceptions. The path-taking variants turn a blank path
 * into null, so they fail the same way as a null File.
 */
package com.norvinor.translate.util;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
    /**
     * 8*1024*64 is 524288 bytes, used both as the stream buffer size and as the read chunk.
     */
    private static int BUFFER_SIZE = 8 * 1024 * 64;

    public static boolean ensureDirectory(File folder) {
        // An existing plain file gives false; a missing path gives the result of mkdirs.
        return folder != null && (folder.exists() ? folder.isDirectory() : folder.mkdirs());
    }

    public static boolean createFileIfAbsent(File file) {
        if (file == null) {
            return false;
        }

        // An existing directory at the path gives false.
        if (file.exists()) {
            return file.isFile();
        }

        // The absolute form has a parent even for a bare file name.
        if (!ensureDirectory(file.getAbsoluteFile().getParentFile())) {
            return false;
        }

        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static File toFileOrNull(String path) {
        return isBlank(path) ? null : new File(path);
    }

    private static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * True for null, for "" and for whitespace-only text such as " \t\n".
     */
    public static boolean isBlank(String text) {
        if (text == null) {
            return true;
        }

        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null for a missing or unreadable file. Otherwise it copies the file in BUFFER_SIZE chunks
     * until read returns -1.
     */
    public static byte[] readBytes(File file) {
        if (!fileExists(file)) {
            return null;
        }

        BufferedInputStream inputStream;
        ByteArrayOutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file),
                    BUFFER_SIZE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            outputStream = new ByteArrayOutputStream();
            byte[] chunk = new byte[BUFFER_SIZE];
            int count;
            while ((count = inputStream.read(chunk, 0, chunk.length)) != -1) {
                outputStream.write(chunk, 0, count);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed here, and errors on close are only printed.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String readString(File file, String charsetName) {
        byte[] fileBytes = readBytes(file);
        if (fileBytes == null) {
            return null;
        }
        if (isBlank(charsetName)) {
            // A blank charset name falls back to the platform default charset.
            return new String(fileBytes);
        }
        try {
            return new String(fileBytes, charsetName);
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
            // An unsupported charset gives "", which differs from the null of a failed read.
            return "";
        }
    }

    public static String readTextFile(String filePath) {
        return readString(toFileOrNull(filePath), null);
    }

    /**
     * Creates the file and its parents first; append false truncates existing content. FileWriter
     * encodes with the platform default charset.
     */
    public static boolean writeString(File file, String content, boolean append) {
        if (file == null || content == null || !createFileIfAbsent(file)) {
            return false;
        }

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file, append));
            writer.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean writeTextFile(String filePath, String content) {
        // Always replaces existing content rather than appending.
        return writeString(toFileOrNull(filePath), content, false);
    }

    /**
     * Leaves a new empty file at the path: an existing one is deleted first, missing parent
     * directories are created. False when any step fails.
     */
    public static boolean createOrDeleteFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists() && !file.delete()) {
            return false;
        }
        return createFileIfAbsent(file);
    }

    /**
     * Upper-case hex MD5 of a file's contents.
     */
    public static String md5File(File file) {
        return Digest.md5().hashFile(file);
    }

    /**
     * Upper-case hex MD5 of a string's UTF-8 bytes.
     */
    public static String md5Hex(String text) {
        return Digest.md5().hashString(text);
    }
}
