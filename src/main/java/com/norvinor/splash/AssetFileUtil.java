/*
 * Extracts a zip packaged in assets into a folder on storage. unzipAsset copies the asset to a
 * temporary zip in a working subfolder, optionally XOR-decoding it through copyStream and
 * xorDecode. It then walks the zip's entries with ZipInputStream and writes each file under the
 * target path. Failures inside unzipAsset are reported as a false return, while copyStream
 * rethrows checked exceptions unchecked through sneakyThrow.
 */
package com.norvinor.splash;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetFileUtil {

    /**
     * 对byte数组异或解密并返回。
     *
     * @param bodyData 需要解密的数据
     */
    public static byte[] xorDecode(byte[] bodyData) {
        // Null input gives null; otherwise the array is changed in place and the same array is
        // returned.
        if (bodyData == null) {
            return null;
        }
        int len = bodyData.length;
        for (int i = 0; i < len; i++) {
            // XOR with a fixed constant is its own inverse: a zero byte becomes 25, and 25 becomes
            // zero again.
            bodyData[i] ^= 25;
        }
        return bodyData;
    }

    /**
     * 将assets中的源文件流拷贝到目标文件中。
     *
     * @param destFile 目标路径下的文件。
     * @param sourceIs    源文件流
     * @param isZipEncrypt 是否先异或解密再拷贝。
     */
    public static void copyStream(File destFile, InputStream sourceIs, boolean isZipEncrypt) {
        try {
            // A stream that reports no available bytes writes nothing and does not create the
            // destination file.
            if (sourceIs != null && sourceIs.available() > 0) {
                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(destFile);
                    // A 10 MB buffer (10,485,760 bytes); each pass writes only the first len bytes
                    // that were read.
                    byte[] buffer = new byte[10 * 1024 * 1024];
                    int len = sourceIs.read(buffer);
                    while (len != -1) {
                        if (isZipEncrypt) {
                            buffer = xorDecode(buffer);
                        }
                        fos.write(buffer, 0, len);
                        len = sourceIs.read(buffer);
                    }
                    fos.close();
                } finally {
                    sourceIs.close();
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the caught exception as it is, checked ones included, without declaring
            // them.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 解压缩assets中的文件
     *
     * @param context  Activity上下文
     * @param assetsName 压缩文件名
     * @param targetPath 解压缩后文件输出的文件夹
     */
    public static boolean unzipAsset(Activity context, String assetsName, String targetPath, boolean isZipEncrypt) {
        File targetFolder = new File(targetPath);
        // Missing paths under /Android are not created with mkdirs; the method asks the context
        // for its obb or external cache folder instead and carries on, while any other missing
        // path that cannot be made ends with false.
        if (!targetFolder.exists()) {
            if(targetPath.contains("/Android/obb")){//解压缩到obb
                context.getObbDir();
            }else if(targetPath.contains("/Android/data")){//解压缩到data
                context.getExternalCacheDir();
            }else if(targetPath.contains("/Android")){//兼容上面，遇到其它路径
                context.getExternalCacheDir();
            }else if (!targetFolder.mkdirs()) {//判断路径的问题
                return false;
            }
        }
        // Working subfolder that holds the temporary zip; failing to create it ends with false.
        File targetTempFile = new File(targetPath + File.separator + "25game");
        if (!targetTempFile.exists()) {
            if (!targetTempFile.mkdirs()) {
                return false;
            }
        }
        ZipInputStream zipIs = null;
        try {
            File unzipTemporaryFile = new File(targetPath + File.separator + "25game/tempFile.zip");
            // Returns false when the temporary zip already exists. It is deleted on the success
            // path below and when an exception ends the unzip.
            if (!unzipTemporaryFile.createNewFile()) {
                return false;
            }
            InputStream sourceIs = context.getAssets().open(assetsName);
            // An empty asset skips extraction but still returns true.
            if (sourceIs.available() > 0) {
                copyStream(unzipTemporaryFile, sourceIs,isZipEncrypt);
                zipIs = new ZipInputStream(new FileInputStream(unzipTemporaryFile));
                ZipEntry zipEntry = zipIs.getNextEntry();
                while (zipEntry != null) {
                    // Entry names are joined to the target path, so an entry a/b.txt is written to
                    // targetPath/a/b.txt.
                    File destFile = new File(targetPath + File.separator + zipEntry.getName());
                    if (zipEntry.isDirectory()) {
                        if (!destFile.exists()) {
                            if (!destFile.mkdir()) {
                                zipEntry = zipIs.getNextEntry();
                                continue;
                            }
                        }
                    } else {
                        // Files that already exist are kept, not overwritten; their data is
                        // skipped when the next entry is read.
                        if (!destFile.exists()) {
                            // A zip need not list an entry's folders, so they are made here.
                            destFile.getParentFile().mkdirs();
                            if (!destFile.createNewFile()) {
                                zipEntry = zipIs.getNextEntry();
                                continue;
                            }
                            FileOutputStream fos = new FileOutputStream(destFile);
                            byte[] buffer = new byte[1024 * 1024];
                            int len;
                            // read returns -1 at the end of the current entry, not at the end of
                            // the whole archive.
                            while ((len = zipIs.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            fos.close();
                        }
                    }
                    zipEntry = zipIs.getNextEntry();
                }
                zipIs.close();
            }
            if (unzipTemporaryFile.exists()){
                unzipTemporaryFile.delete();
            }
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            if (zipIs != null) {
                try {
                    zipIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            new File(targetPath + File.separator + "25game/tempFile.zip").delete();
            return false;
        }
    }

    /**
     * 不声明受检异常而直接抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown while the
        // compiler sees an unchecked type; the return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
