/*
 * Packs the app's configured data paths into a zip and writes the zip to a content Uri.
 * exportArchive reads a comma list of Sandbox or External entries and copies each one into a
 * timestamped staging folder beside the external cache directory. It then zips that tree, streams
 * the zip to the Uri taken from the intent, and removes the staging files. Progress and failures
 * go to one ExportListener in stage order: parameter checks, copy, zip, save. The static
 * archiveFolderName is set for each export and read by copyDirectory, so the staging folder is
 * skipped while copying.
 */
package com.norvinor.archive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveExporter {
    private static String archiveFolderName=null;
    /**
     * Streams the finished zip into the Uri in 2048-byte chunks. The try-with-resources closes
     * both the file stream and the resolver stream, even when a write throws.
     */
    private static void writeFileToUri(Context context, Uri uri, File file, SaveCallback callback) throws IOException {
        OutputStream outputStream =context.getContentResolver().openOutputStream(uri);
        // A null stream from the resolver is a failed save, reported by the caller as an error.
        if(outputStream==null){
            throw new IOException("no output stream for " + uri);
        }else{
            try (FileInputStream fileInputStream=new FileInputStream(file); OutputStream out=outputStream) {
                byte[] buffer = new byte[2048];
                int len;
                while ((len = fileInputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
            }
        }
    }



    /**
     * 复制一个目录及其子目录、文件到另一个目录
     */
    private static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        // Rebuilds sourceLocation's tree under targetLocation one file at a time. listFiles gives
        // null for an unreadable or non-directory path, and that case is treated like an empty
        // folder. Empty subdirectories are not reproduced, because only copyFile creates target
        // folders.
        File[] files = sourceLocation.listFiles();
        if(files!=null&&files.length!=0){
            for(File file:files){
                // The staging folder is skipped by name at any depth, so a source tree that
                // contains it does not copy the staging folder into itself.
                if(file.getName().equals(archiveFolderName)){
                    continue;
                }
                if(file.isDirectory()){
                    copyDirectory(file,new File(targetLocation,file.getName()));
                }else{
                    copyFile(file,new File(targetLocation,file.getName()));
                }
            }
        }
    }

    /**
     * Runs the whole export synchronously on the calling thread. Each early return reports exactly
     * one error callback and stops before the copy stage.
     */
    public static void exportArchive(Context context, Intent intent, ExportListener callback){
        callback.onCheckingParams();
        String archivePaths= AppIconUtils.getArchivePath(context);
        // The setting is a comma list such as "Sandbox:shared_prefs,External:files". An empty
        // setting still yields one empty entry, which copyConfiguredPath reports as V2; no
        // setting at all is an information error.
        String[] paths=archivePaths==null?null:archivePaths.split(",");
        // A setting made only of commas, such as ",", splits to an empty array and lands here.
        if(paths==null||paths.length==0){
            callback.onImportError("信息错误");
            return;
        }
        // The caller must supply the destination Uri as the filePathUri extra.
        Uri filePathUri = intent.getParcelableExtra("filePathUri");
        if(filePathUri==null){
            callback.onImportError("路径信息错误");
            return;
        }
        callback.onParamsChecked();
        callback.onCopyStarted();
        File externalCacheDir=context.getExternalCacheDir();
        // Staging sits in the parent of the external cache directory. Without external storage the
        // cache directory is null and the export stops here.
        File parentFile=externalCacheDir==null?null:externalCacheDir.getParentFile();
        if(parentFile==null){
            callback.onCopyError("文件创建失败，请检查游戏存储权限");
            return;
        }
        // The millisecond timestamp keeps each export's staging folder distinct.
        File cacheArchiveFolder = new File(parentFile,System.currentTimeMillis()+"_archives");
        archiveFolderName=cacheArchiveFolder.getName();
        if(!cacheArchiveFolder.exists()){
            if(!cacheArchiveFolder.mkdirs()){//根据替换路径创建存档文件夹
                callback.onCopyError("文件创建失败，请检查游戏存储权限");
                return;
            }
        }
        // Copies land under archive inside a fixed subfolder, so the zip built from archiveFolder
        // has entry names starting with archive/Sandbox/ or archive/External/. These are the
        // prefixes ArchiveImporter searches for.
        File archiveFolder=new File(cacheArchiveFolder,"25game"+ File.separator+"archive");
        if(!archiveFolder.exists()){//根据替换路径创建存档文件夹
            if(!archiveFolder.mkdirs()){
                callback.onCopyError("文件创建失败，请检查游戏存储权限");
                return;
            }
        }
        //按照替换目录规则进行复制操作
        try {
            // Per-entry configuration errors go to onCopyError without throwing, so the copy stage
            // still ends with onCopyFinished and onCopied. Only an IOException skips the zip and
            // save stages.
            copyAllConfiguredPaths(context,archiveFolder,paths,callback);
            callback.onCopyFinished();
            callback.onCopied();
            File zipFile = new File(cacheArchiveFolder,"archive.zip");
            try {
                // The zip is written inside the staging folder but outside archiveFolder, so it
                // does not become part of its own contents.
                zipArchive(context,archiveFolder,zipFile,callback);
                callback.onZipped();
                callback.onSaveStarted();
                try {
                    writeFileToUri(context,filePathUri,zipFile,callback);
                    // Staging files are removed only after the write to the Uri succeeds.
                    FileUtils.delete(cacheArchiveFolder);
                    zipFile.delete();
                    callback.onSaveFinished();
                } catch (IOException e) {
                    callback.onSaveError("导出存档失败");
                }
            } catch (IOException e) {
                callback.onZipFailed("文件压缩失败");
            }
        } catch (IOException e) {
            // Copy failures pass on the exception's own message, unlike the fixed messages of the
            // zip and save stages.
            callback.onCopyError(e.getMessage());
        }
    }

    /**
     * Copies one file and creates the target's parent folders on demand, truncating any existing
     * target. It returns silently when the source is missing or the parent cannot be created.
     */
    private static void copyFile(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation.exists()) {
            File targetItem= targetLocation.getParentFile();
            if(targetItem!=null){
                if (targetItem.exists() || targetItem.mkdirs()) {
                    try (FileInputStream fileInputStream = new FileInputStream(sourceLocation);
                         FileOutputStream fileOutputStream = new FileOutputStream(targetLocation)) {
                        byte[] buffer = new byte[2048];
                        int len;
                        while ((len = fileInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                        fileOutputStream.flush();
                    }
                }
            }
        }
    }

    /**
     * Maps one Type:relativePath entry to a source and a mirrored target. Example:
     * Sandbox:shared_prefs copies the app data directory's shared_prefs to
     * archiveFolder/Sandbox/shared_prefs, and External:files copies from the parent of the
     * external files dir to archiveFolder/External/files.
     */
    private static void copyConfiguredPath(Context context,File archiveFolder, String path, CopyCallback callback) throws IOException {
        //复制添加目录
        if(!TextUtils.isEmpty(path)){
            String[] pathArr = path.split(":");
            // A bare type such as Sandbox becomes [Sandbox, ""], which means the whole root
            // directory. So does Sandbox:, because split drops the trailing empty part. Extra
            // colons are ignored: Sandbox:a:b uses only a.
            if(pathArr.length==1){
                pathArr=new String[]{path.split(":")[0],""};
            }
            File sourceLocation=null;
            File targetLocation=null;
            if("Sandbox".equals(pathArr[0])){
                sourceLocation = new File(context.getFilesDir().getParentFile(),pathArr[1]);
                targetLocation=new File(new File(archiveFolder,"Sandbox"),pathArr[1]);
            }else if("External".equals(pathArr[0])){
                File filesDir = context.getExternalFilesDir(null);
                if(filesDir!=null){
                    sourceLocation = new File(filesDir.getParentFile(),pathArr[1]);
                    targetLocation=new File(new File(archiveFolder,"External"),pathArr[1]);
                }else{
                    callback.onCopyError("获取文件失败");
                    return;
                }
            }else{
                callback.onCopyError("文件配置错误V1");
                return;
            }
            // A source that does not exist is neither a directory nor a file, so it falls to
            // copyFile, which then does nothing.
            if(sourceLocation.isDirectory()){
                copyDirectory(sourceLocation,targetLocation);
            }else{
                copyFile(sourceLocation,targetLocation);
            }
        }else{
            callback.onCopyError("文件配置错误V2");
        }
    }

    private static void copyAllConfiguredPaths(Context context,File archiveFolder, String[] paths, CopyCallback callback) throws IOException {
        for(String path:paths){
            copyConfiguredPath(context,archiveFolder,path,callback);
        }
    }

    /**
     * Writes the directory entry, named with a trailing separator, before recursing, so each
     * parent entry comes before its children. Called with an empty prefix, the top folder archive
     * becomes archive/, and a file below it becomes archive/Sandbox/shared_prefs/x.xml.
     */
    private static void addDirectoryToZip(ZipOutputStream zipOut, String directoryName, File sourceFile) throws IOException {
        if (TextUtils.isEmpty
                (directoryName)) {
            directoryName = sourceFile.getName();
        } else {
            directoryName += File.separator + sourceFile.getName();
        }
        ZipEntry entry = new ZipEntry(directoryName + File.separator);
        zipOut.putNextEntry(entry);
        zipOut.closeEntry();
        File[] subDirs = sourceFile.listFiles();
        if(subDirs!=null&&subDirs.length!=0){
            for(File sub:subDirs){
                if(sub.isDirectory()){
                    addDirectoryToZip(zipOut,directoryName,sub);
                }else{
                    addFileToZip(zipOut,directoryName,sub);
                }
            }
        }
    }

    /**
     * finish writes the zip's central directory before try-with-resources closes the stream. A
     * plain-file source would become a single top-level entry.
     */
    private static void zipArchive(Context context, File sourceFolder, File destinationFile, CopyCallback callback) throws IOException {
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(destinationFile))) {
            if(sourceFolder.isDirectory()){
                addDirectoryToZip(zipOut,"",sourceFolder);
            }else{
                addFileToZip(zipOut,"",sourceFolder);
            }
            zipOut.finish();
        }
    }

    /**
     * Entry names join the parent and file name with File.separator, which is / on Android and
     * matches the prefixes the importer searches for.
     */
    private static void addFileToZip(ZipOutputStream zipOut, String directoryName, File sourceFile) throws IOException {
        String filePath="";
        if (TextUtils.isEmpty
                (directoryName)) {
            filePath= sourceFile.getName();
        } else {
            filePath = directoryName+ File.separator + sourceFile.getName();
        }
        ZipEntry zipEntry = new ZipEntry(filePath);
        zipOut.putNextEntry(zipEntry);
        try (FileInputStream fis = new FileInputStream(sourceFile)) {
            byte[] buffer = new byte[2048];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                zipOut.write(buffer, 0, len);
            }
        }
        zipOut.closeEntry();
    }


    /**
     * One object implementing all four callback types, so exportArchive can hand the same listener
     * to every stage helper.
     */
    public interface ExportListener extends ImportCallback,CopyCallback,ExportCallback, SaveCallback {
        // 继承了 ImportCallback, CopyCallback, ExportCallback, SaveCallback 的空接口
    }

}
