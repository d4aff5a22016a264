/*
 * Turns content and file URIs into local paths and unpacks avatar archives into the app's data
 * directory. getFilePathFromUri falls back to copyUriToCache, which saves the stream as a
 * timestamped .zip in the cache directory. extractAvatarArchive wipes and refills the avatar
 * directory, using getFileNameContaining and isHiddenPath to pick the model.json file it returns.
 * The name helpers are plain string operations that lower-case their results.
 */
package com.briviLin.iwp.media;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Tries the MediaStore DATA column for content URIs and the path itself for file URIs. Any
     * failure or missing row leaves null, and the content is then copied into the cache. A failed
     * copy returns null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String filePath = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Files.FileColumns.DATA};
            ContentProviderClient contentProviderClient
                    = context.getContentResolver().acquireUnstableContentProviderClient(uri);
            Cursor cursor = null;
            try {
                // A null cursor or a provider without the DATA column throws here; the catch
                // swallows it and leaves filePath null.
                cursor = contentProviderClient.query(uri, projection, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
                contentProviderClient.release();
            }

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
        }
        // Also reached for schemes other than content and file, which go straight to the copy.
        if (filePath == null) filePath = copyUriToCache(context, uri);
        return filePath;
    }

    public static String copyUriToCache(Context context, Uri uri) {
        FileOutputStream outputStream = null;
        String filePath = null;
        InputStream inputStream = null;
        try {
            // The name is the current time in milliseconds plus .zip, whatever the content, e.g.
            // 1234.zip in the cache directory.
            String fileName = System.currentTimeMillis() + ".zip";
            String outputPath = context.getCacheDir() + File.separator + fileName;
            filePath = outputPath;
            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(outputPath);
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.close();
            inputStream.close();
            return filePath;
        } catch (Exception e) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) { }

            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex) { }

            // A partly written copy is deleted on failure, and null is returned.
            if(filePath != null) {
                File file = new File(filePath);
                if(file.exists()) {
                    file.delete();
                }
                filePath = null;
            }
        }
        return filePath;
    }

    /**
     * Returns the file's own name when pathToFile is an existing regular file whose name contains
     * fileName, else an empty string. For example, /data/avatar/hero.model.json with model.json
     * gives hero.model.json. A null or empty path or a directory gives an empty string.
     */
    public static String getFileNameContaining(String pathToFile, String fileName) {
        String result = "";
        if (pathToFile != null && !pathToFile.isEmpty()) {
            File file = new File(pathToFile);
            if (file.exists() && file.isFile()) {
                String fileNameOfFile = file.getName();
                if (fileNameOfFile.contains(fileName)) {
                    result = fileNameOfFile;
                }
            }
        }
        return result;
    }

    public static String getFileBaseName(String fileName) {
        String baseName;

        // Takes the text before the first dot, so Hero.Model.json gives hero. A name starting with
        // a dot gives an empty string, and so does a name with no dot, rather than the whole name.
        int firstDotPos = fileName.indexOf(".");
        if (firstDotPos == -1) {
            baseName = "";
        } else {
            baseName = fileName.substring(0,firstDotPos);
            baseName = baseName.toLowerCase();
        }

        return baseName;
    }

    public static String getFileExtension(String fileName) {
        String extension;

        // Uses the last dot: archive.TAR.GZ gives gz, and a trailing dot gives an empty string.
        int lastDotPos = fileName.lastIndexOf(".");
        if (lastDotPos == -1) {
            extension = "";
        } else {
            extension = fileName.substring(lastDotPos + 1,fileName.length());
            extension = extension.toLowerCase();
        }

        return extension;
    }

    public static boolean isHiddenPath(String path) {
        int lastSlash = path.lastIndexOf('/');
        int systemHiddenFlag = lastSlash + 1;
        char systemHiddenFlagChar = path.charAt(systemHiddenFlag);

        String systemHiddenFlagString;
        systemHiddenFlagString = Character.toString(systemHiddenFlagChar);

        return TextUtils.equals(systemHiddenFlagString, ".");
    }

    public static void deleteRecursively(File fileOrDirectory) {
        // A path that does not exist is neither a directory nor deletable, so the call does
        // nothing; delete results are ignored.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);

        fileOrDirectory.delete();
    }

    public static String extractAvatarArchive(Context context, String currentPathZipFile)
            throws IOException {

        String modelJsonPath = null;

        File sourceLocation = new File(currentPathZipFile);

        File targetLocation = new File(
                context.getApplicationInfo().dataDir + File.separator + "avatar");
        // The old avatar directory is removed before the archive is opened, so a missing source
        // file or a failure partway leaves it empty or partly filled.
        deleteRecursively(targetLocation);

        ZipInputStream zipInputStream = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(sourceLocation)));

        try {
            ZipEntry zipEntry;
            int bufferLength;
            byte[] buffer = new byte[8192];
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File file = new File(targetLocation, zipEntry.getName());
                // Reject entries that would be written outside the target directory
                String canonicalRoot = targetLocation.getCanonicalPath();
                String canonicalFile = file.getCanonicalPath();
                if (!canonicalFile.equals(canonicalRoot)
                        && !canonicalFile.startsWith(canonicalRoot + File.separator))
                    throw new IOException("Zip entry outside target directory: " +
                            zipEntry.getName());
                // Directory entries create themselves, and file entries create their parent,
                // because archives may list files without separate directory entries.
                File dir = zipEntry.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (zipEntry.isDirectory())
                    continue;
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    // Reading a ZipInputStream stops at the end of the current entry, so this
                    // copies one entry only.
                    while((bufferLength = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bufferLength);
                    }
                } finally {
                    fileOutputStream.close();
                }
                String pathFile = targetLocation.getAbsolutePath() + File.separator + zipEntry.getName();
                String modelJsonName = FileUtils.getFileNameContaining(pathFile,"model.json");
                // Entries whose file name contains model.json and does not start with a dot
                // qualify. A later qualifying entry replaces an earlier one, so the last in
                // archive order is returned, or null if none qualifies.
                if(!modelJsonName.isEmpty()&&!isHiddenPath(pathFile)) {
                    modelJsonPath = pathFile;
                }
            }
        } finally {
            zipInputStream.close();
        }
        return modelJsonPath;
    }

}
