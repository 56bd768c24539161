/*
 * Restores an exported archive zip into the app's own storage. importArchive first warns when the
 * intent's versionCode differs from the installed one. It copies the zip from the filePathUri
 * content Uri into a timestamped file in an archives folder beside the external files dir.
 * extractZip then writes each archive/Sandbox/ or archive/External/ entry back under the app data
 * directory or the parent of the external files dir. Progress goes to one ImportListener, and
 * problems with single entries are reported through onError or onConflict while the remaining
 * entries keep being processed.
 */
package com.norvinor.archive;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveImporter {
    /**
     * Copies the Uri content into destinationFile in 2048-byte chunks. Both streams close through
     * try-with-resources, even when a read or write throws.
     */
    private static void copyUriToFile(Context context,Uri uri, File destinationFile, SaveCallback callback) throws IOException {
        InputStream inputStream=context.getContentResolver().openInputStream(uri);
        // A null stream fails the copy, and the caller reports it through onSaveError.
        if(inputStream!=null){
            try (InputStream in = inputStream; FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
                byte[] buffer = new byte[2048];
                int length;
                int percent=0;
                long total = 0;
                long fileSize = in.available();
                while ((length = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                    total += length;
                    int progress = fileSize > 0 ? (int) (total * 100 / fileSize) : 0;
                    if (progress != percent) {
                        percent=progress;
                    }
                }
                outputStream.flush();
            }
        }else{
            throw new IOException("复制文件失败");
        }
    }

    /**
     * Runs synchronously. The timestamped zip is deleted only after extractZip returns normally; a
     * failed copy or extraction keeps it.
     */
    public static void importArchive(Context context, Intent intent, ImportListener listener) {
        listener.onCheckingParams();
        PackageManager packageManager = context.getPackageManager();
        if(packageManager==null){
            listener.onImportError("解析游戏应用数据错误");
            return;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            long versionCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
            // A missing versionCode extra reads as 0 and so triggers the warning unless the
            // installed version code is 0. A mismatch only warns, and the import goes on.
            if(versionCode!=intent.getLongExtra("versionCode",0)){
                listener.onImportMessage("存档版本和当前游戏版本不一致，覆盖后可能无法使用");
            }
            Uri filePathUri = intent.getParcelableExtra("filePathUri");
            if(filePathUri==null){
                listener.onImportError("路径信息错误");
                return;
            }
            listener.onParamsChecked();
            listener.onSaveStarted();
            File filesDir = context.getExternalFilesDir(null);
            File parentFile = filesDir==null?null:filesDir.getParentFile();
            if(parentFile==null){
                listener.onSaveError("路径信息错误");
                return;
            }
            File archivePath = new File(parentFile,"archives");
            if(!archivePath.exists()){
                if(!archivePath.mkdirs()){
                    listener.onSaveError("文件夹创建失败");
                    return;
                }
            }
            // If createNewFile returns false, a file with this timestamp name already exists, and
            // the import stops.
            File archiveFile = new File(archivePath,System.currentTimeMillis()+".zip");
            try {
                if(!archiveFile.createNewFile()){
                    listener.onSaveError("文件创建失败");
                    return;
                }
                try {
                    copyUriToFile(context,filePathUri,archiveFile,listener);
                    listener.onSaveFinished();
                    // Extraction results come later through onExtracted or onError.
                    listener.onExtractStarted();
                    try {
                        // onExtracted fires even when single entries were reported through
                        // onError, since extractZip reports those and continues. Only an
                        // IOException leads to the onError call below instead.
                        extractZip(context,archiveFile,listener);
                        archiveFile.delete();
                        listener.onExtracted();
                    } catch (IOException e) {
                        e.printStackTrace();
                        listener.onError(e.getMessage());
                    }
                } catch (IOException e) {
                    listener.onSaveError(e.getMessage());
                }
            } catch (IOException e) {
                listener.onSaveError("文件创建失败");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // getPackageInfo throws this when the app's own package is not found, and everything
            // after it sits inside this try.
            listener.onImportError("未知错误");
        }
    }

    /**
     * Restores each entry in the stored order that ZipFile returns. For zips written by
     * ArchiveExporter, each directory entry comes before its contents. Errors on single entries
     * are reported and the loop moves on to the next entry.
     */
    private static void extractZip(Context context, File zipFile, ArchiveCallback callback) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry != null) {
                entry.getSize();
            }
        }
        // A fresh enumeration restarts from the first entry, and this buffer is shared by every
        // file copy below.
        byte[] buffer = new byte[2048];
        entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry != null) {
                File destinationRoot=null;
                String entryFilePath="";
                String name = entry.getName();
                // Prefixes are found anywhere in the name, and the text after them is the path
                // below the root. Example: archive/Sandbox/shared_prefs/x.xml gives
                // shared_prefs/x.xml under the app data directory. The offsets 16 and 17 are the
                // lengths of archive/Sandbox/ and archive/External/.
                if(name.contains("archive/Sandbox/")){
                    destinationRoot=context.getFilesDir().getParentFile();
                    entryFilePath = name.substring(name.indexOf("archive/Sandbox/")+16);
                }else if(name.contains("archive/External/")){
                    File filesDir = context.getExternalFilesDir(null);
                    if(filesDir!=null){
                        destinationRoot=filesDir.getParentFile();
                        // Unlike the Sandbox branch, this cuts after the last occurrence of the
                        // prefix.
                        entryFilePath = name.substring(name.lastIndexOf("archive/External/")+17);
                    }else{
                        callback.onError("文件路径类型错误V1");
                    }
                }else{
                    // Files outside both prefixes keep a null root and are reported below as V3.
                    // So is an External entry when there is no external files dir.
                    if(entry.isDirectory()){
                        continue;//其他无关路径的目录跳过不处理
                    }
                }
                if(destinationRoot!=null){
                    // This is a plain substring match, so names such as archive/Sandbox/library/x
                    // are also left unrestored.
                    if(name.contains("archive/Sandbox/lib")){
                        continue;//排除特殊目录不恢复
                    }
                    File destinationFile = new File(destinationRoot, entryFilePath);
                    // Canonical paths resolve .. segments and symbolic links. A name such as
                    // archive/Sandbox/../../x resolves outside the root, so it is reported and
                    // skipped instead of written.
                    if(!isInsideDirectory(destinationRoot, destinationFile)){
                        callback.onError("文件路径类型错误V2");
                        continue;
                    }
                    // A file is deleted if present, or its missing parent is created, and then it
                    // is recreated. The V1 to V3 failures are only reported and the write is still
                    // attempted; only a failed createNewFile skips the copy.
                    if (!entry.isDirectory()) {//删除已存在的文件
                        if(!destinationFile.exists()){
                            File parentFile = destinationFile.getParentFile();
                            if(parentFile!=null){
                                if(!parentFile.exists()){
                                    if(!parentFile.mkdirs()){
                                        callback.onError("存档覆盖失败V2");
                                    }
                                }
                            }else{
                                callback.onError("存档覆盖失败V1");
                            }
                        }else{
                            if(!destinationFile.delete()){
                                callback.onError("存档覆盖失败V3");
                            }
                        }
                        if(destinationFile.createNewFile()){
                            try (InputStream inputStream = zip.getInputStream(entry);
                                 FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
                                int length;
                                while ((length = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, length);
                                }
                            }
                        }else{
                            callback.onError("存档覆盖失败V4");
                        }
                    } else {
                        // The restore roots themselves are skipped: the files dir, the app data
                        // dir, the external files dir and its parent. Otherwise the
                        // delete-and-recreate step below would wipe them; for instance, the bare
                        // archive/Sandbox/ entry maps to the app data dir.
                        if(destinationFile.getAbsolutePath().equals(context.getFilesDir().getAbsolutePath())
                                ||destinationFile.getAbsolutePath().equals(context.getFilesDir().getParentFile().getAbsolutePath())){
                            //跳过根目录
                            continue;
                        }
                        File filesDir = context.getExternalFilesDir(null);
                        if(filesDir!=null){
                            if(destinationFile.getAbsolutePath().equals(filesDir.getAbsolutePath())
                                    ||destinationFile.getAbsolutePath().equals(filesDir.getParentFile().getAbsolutePath())){
                                //跳过根目录
                                continue;
                            }
                        }
                        //尝试强行删除目录后重建目录
                        if(destinationFile.exists()){
                            // An existing directory is cleared before being recreated. This relies
                            // on the directory entry coming before its files, because files
                            // already written under it would otherwise be removed. A failed delete
                            // is reported as a conflict, and the folder is left as it is.
                            if(!FileUtils.delete(destinationFile)){
                                callback.onConflict();
                                continue;
                            }
                        }
                        if(!destinationFile.exists()){
                            if(!destinationFile.mkdirs()){
                                callback.onError("存档覆盖失败V5");
                            }
                        }
                    }
                }else{
                    callback.onError("文件路径类型错误V3");
                }
            }
        }
        zip.close();
    }

    /**
     * True for the root itself or anything below it. Appending the separator keeps a sibling such
     * as /root/dir2 from matching a root of /root/dir.
     */
    private static boolean isInsideDirectory(File root, File file) throws IOException {
        String rootPath = root.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator);
    }

    /**
     * One object implementing the three callback types, so importArchive can pass the same
     * listener to copyUriToFile and extractZip.
     */
    public interface ImportListener extends ImportCallback, SaveCallback,ArchiveCallback {
        // 继承了 ImportCallback, SaveCallback, ArchiveCallback 的空接口
    }
}
