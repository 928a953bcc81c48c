/*
 * Static helpers for files and content URIs, plus the app's storage directories. The URI helpers
 * turn document, content and file URIs into paths, display names or shareable URIs, and most of
 * them return null rather than throw when a lookup fails. The copy helpers stream a content URI,
 * raw resource or input stream into a file, and zipDirectory walks a folder tree into an archive
 * whose entry names are relative to the root. The directory getters build paths under internal
 * storage, external files or external cache; several create the folder as a side effect, and the
 * external ones return null without the write permission or mounted storage.
 */
package app.net;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.core.content.FileProvider;

import app.phone.model.CursorUtils;
import app.phone.model.PermissionUtils;
import app.phone.model.PreferenceStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * Subfolder name used only by getAvatarDir, under internal app storage.
     */
    static String avatarDirName = "avatars";

    public static boolean isMediaDocument(Uri uri) {
        // Compares the authority only; the scheme and path of the URI are not checked.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Queries all columns and reads DISPLAY_NAME from the first row; returns null when the query
     * gives no rows. The cursor is closed on every path that reaches the return.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String displayName = null;
        Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
        if (CursorUtils.moveToFirst(returnCursor)) {
            int index = CursorUtils.getColumnIndex(returnCursor, OpenableColumns.DISPLAY_NAME);
            displayName = returnCursor.getString(index);
        }
        CursorUtils.close(returnCursor);
        return displayName;
    }

    /**
     * Cuts at the last dot only: "photo.v2.jpg" gives "photo.v2", a name without a dot is returned
     * unchanged, and ".bashrc" becomes "" because index 0 passes the > -1 test.
     */
    public static String removeExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index > -1) {
            fileName = fileName.substring(0, index);
        }

        return fileName;
    }

    /**
     * Copies the content behind uri into parentDir. An empty fileName is replaced by a random UUID
     * so that unnamed copies don't overwrite each other. Returns null when the target file can't
     * be created or the copy fails.
     */
    public static String copyUriToFile(Context context, Uri uri, String parentDir, @Nullable String fileName) {
        File newFile = null;
        try {
            if (StringUtils.isEmpty(fileName)) {
                fileName = UUID.randomUUID().toString();
            }
            File file = new File(parentDir, fileName);
            newFile = StringUtils.createFile(file);
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }

        if (newFile != null) {
            try {
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                FileOutputStream outputStream = new FileOutputStream(newFile);

                // Copies in 2048-byte chunks and writes just len bytes each time, so a short final
                // read doesn't add stale buffer bytes.
                byte[] buf = new byte[2048];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }

                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                return null;
            }

        }

        return newFile.getAbsolutePath();
    }

    /**
     * Create and returns a new {@link File} object by the given raw resource id.
     * If a exist file contains this resource, create operation will be skipped and return the exist file.
     */
    public static File copyRawResourceToFile(Context context, @RawRes int rawResourceId, String resourceName) {
        InputStream inputStream = context.getResources().openRawResource(rawResourceId);

        String path = getFilesDirPath(context) + "/" + resourceName;
        File resourceFile = new File(path);
        // The existence check is by name alone, so a file left from an earlier run is returned as
        // it is, even if the resource has since changed.
        if (!resourceFile.exists() ) {
            try {
                FileOutputStream outputStream = new FileOutputStream(resourceFile);
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                outputStream.write(buffer);
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return resourceFile;
    }

    /**
     * Sends an ACTION_SEND intent with the file's URI and the MIME type the resolver reports.
     * FLAG_ACTIVITY_NEW_TASK lets it start from a context that isn't an activity, and the read
     * grant lets the receiving app open the URI. Any exception, such as no app to handle it, is
     * swallowed and nothing is shown.
     */
    public static void shareFile(Context context, File file) {
        try {
            Intent shareIntent = new Intent();
            Uri fileUri = FileUtils.getFileUri(context, file);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType(context.getContentResolver().getType(fileUri));
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(shareIntent);
        } catch (Exception e) {
        }
    }

    /**
     * 压缩文件
     */
    public static boolean zipDirectory(String filePath, String zipFilePath) throws IOException {
        // Any IOException during the walk is turned into a false result rather than thrown.
        try {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
            // The root is passed as both the base and the current dir, and paths are built by
            // plain string joining, so filePath needs a trailing separator: "/a/logs/" with
            // "x.txt" reads "/a/logs/x.txt", while "/a/logs" would read "/a/logsx.txt".
            addFilesToZip(filePath, filePath, zos);
            zos.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Recurses through subfolders; entry names are the current dir with the root removed, plus the
     * file name. With root "/d/", file "a.png" in "/d/img/" becomes entry "img/a.png".
     */
    private static void addFilesToZip(String srcPath, String dir, ZipOutputStream zos) throws IOException {
        File aimDir = new File(dir);
        File[] files = aimDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                // An empty folder gets its own entry ending in "/", since otherwise no entry would
                // record that it exists.
                if (file.listFiles().length == 0) {
                    ZipEntry zipEntry = new ZipEntry(dir.replace(srcPath, "") + file.getName() + "/");
                    zos.putNextEntry(zipEntry);
                    zos.closeEntry();
                } else {
                    addFilesToZip(srcPath, dir + file.getName() + File.separator, zos);
                }
            } else {
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                try {
                    fis = new FileInputStream(dir + file.getName());
                    ZipEntry zipEntry = new ZipEntry(dir.replace(srcPath, "") + file.getName());
                    zos.putNextEntry(zipEntry);

                    bis = new BufferedInputStream(fis);
                    int len;
                    byte[] buf = new byte[2048];
                    while ((len = bis.read(buf)) != -1) {
                        zos.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Rethrown after the finally closes this file's streams, so zipDirectory sees
                    // the failure and returns false.
                    throw e;
                } finally {
                    if (bis != null)
                        bis.close();
                    if (fis != null)
                        fis.close();
                }
            }
        }
    }

    /**
     * Returns false for a null stream or any exception; on success the input stream is closed and
     * the output flushed and closed.
     */
    public static boolean saveStreamToFile(InputStream inputStream, String filePath) {
        if (inputStream == null)
            return false;

        try {
            FileOutputStream fileoutput = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                fileoutput.write(buffer, 0, len);
            }
            inputStream.close();
            fileoutput.flush();
            fileoutput.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Recurses into directories and deletes only files, so folders are kept even when they end up
     * empty. Each call takes its own current time.
     */
    public static void deleteOldFiles(File dir, int saveDays) {

        Date lastDate = new Date();
        long lastTime = lastDate.getTime();

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();

            for (File f : files) {
                deleteOldFiles(f, saveDays);
            }
        } else {
            long fileLastModify = dir.lastModified();
            // The int product saveDays*86400 is widened by the final 1000L, which keeps it within
            // int up to 24855 days; 7 days gives 604,800 * 1000 = 604,800,000 ms.
            long savedMillis = saveDays * 24 * 60 * 60 * 1000L;

            // Strictly older than the window: a file exactly saveDays old is kept.
            if (lastTime - fileLastModify > savedMillis) {
                dir.delete();
            }
        }
    }

    public static boolean isEmptyDirectory(String path) {
        File file = new File(path);
        return file.isDirectory() && file.listFiles().length == 0;
    }

    /**
     * Null or empty input gives false. Content URIs count as existing if a read descriptor can be
     * opened; anything else is tested as a plain file path.
     */
    public static boolean fileExists(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath))
            return false;

        boolean exist = false;
        if (filePath.startsWith(ContentResolver.SCHEME_CONTENT)) {
            Uri uri = Uri.parse(filePath);
            try {
                ContentResolver cr = context.getContentResolver();
                cr.openFileDescriptor(uri, "r");
                exist = true;
            } catch (FileNotFoundException e) {
                exist = false;
                e.printStackTrace();
            }
        } else
            exist = new File(filePath).exists();

        return exist;
    }

    /**
     * Returns null when dir is missing or not a directory, else the matching names (not full
     * paths). The match is a plain substring, so "log" matches "call_log.txt".
     */
    public static String[] listFilesContaining(File dir, final String containing) {
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        return dir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.contains(containing);
            }
        });
    }

    public static String[] listFilesContainingIn(String dir, String containing) {
        return listFilesContaining(new File(dir), containing);
    }

    /**
     * 获取保存文件的目录，外部存储不可用时使用内部目录
     */
    public static String getSaveDir(Context context) {
        String dir = getExternalFilesDirPath(context, null);
        if (dir == null)
            dir = getFilesDirPath(context);

        return dir;
    }

    /**
     * 获取头像存放目录
     */
    public static String getAvatarDir(Context context) {
        // Created on demand so callers can write into it at once; the path is returned whether or
        // not mkdirs succeeds.
        String path = getFilesDirPath(context) + File.separator + avatarDirName;
        File directory = new File(path);
        if (!directory.exists())
            directory.mkdirs();

        return path;
    }

    /**
     * Reads the MediaStore DATA column, the file-system path, from the first matching row. A
     * provider without that column throws IllegalArgumentException, which is caught, giving null.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        String[] projection = new String[]{MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = CursorUtils.query(context.getContentResolver(), uri, projection, selection, selectionArgs, null);
            if (CursorUtils.moveToFirst(cursor)) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                path = cursor.getString(column_index);
            }
        } catch (IllegalArgumentException e) {
            e.toString();
        } finally {
            CursorUtils.close(cursor);
        }
        return path;
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static Uri getFileUri(Context context, File file) {
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.ellazo.fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
        } catch (Exception e) {
        }

        return uri;
    }

    public static Uri parseUri(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            if (uri.startsWith(ContentResolver.SCHEME_CONTENT)) { //is a content provider URI
                return Uri.parse(uri);
            } else if (uri.startsWith(ContentResolver.SCHEME_FILE)) //If is a file uri
            {
                return Uri.parse(uri);
            } else //in case of using a file path
            {
                return Uri.fromFile(new File(uri));
            }
        }
        return null;
    }

    @SuppressLint("NewApi")
    public static String getRealPathFromUri(Context context, Uri uri) {

        if (uri == null || context == null) {
            return null;
        }

        String path = null;
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // Document ids look like "primary:DCIM/a.jpg", which maps to the external storage
                // root plus "/DCIM/a.jpg"; any other volume falls through to the null at the end.
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    return path;
                }
            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a number to address the public downloads table; a
                // non-numeric id throws NumberFormatException out of this method.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return getDataColumn(context, contentUri, null, null);
            } else if (isMediaDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // An id like "image:42" picks the images table and selects _id = 42.
                String[] split = docId.split(":");
                String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                String selection = "_id=?";
                String[] selectionArgs = new String[]{
                        split[1]
                };

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // If is Google Photos
            if (isGooglePhotosUri(uri))
                return uri.getLastPathSegment();

            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        return null;
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Always the save dir plus "/log/", with a trailing slash; when external storage is
     * unavailable this is under internal storage.
     */
    public static String getLogPath(Context context, String fileName) {
        return getSaveDir(context) + "/log/";
    }

    /**
     * Only runs when external files storage is usable, and returns null otherwise. The base folder
     * comes from a stored preference, with the external files dir as default, and a "received"
     * subfolder under it is created if missing.
     */
    public static String getReceivedDir(Context context) {
        String dir = null;
        String external = getExternalFilesDirPath(context, null);
        if (!TextUtils.isEmpty(external)) {
            dir = PreferenceStore.getInstance().getString(context, "dsfasdf", external);
            if (!TextUtils.isEmpty(dir)) {
                try {
                    File file = new File(dir + File.separator + "received");
                    if (!file.exists())
                        file.mkdirs();

                    dir = file.getAbsolutePath();
                } catch (Exception e) {
                    dir = null;
                }
            }
        }

        return dir;
    }

    /**
     * Same pattern as getReceivedDir with its own preference key and a "record" subfolder; null
     * when external storage is not usable.
     */
    public static String getRecordDir(Context context) {
        String dir = null;
        String external = getExternalFilesDirPath(context, null);
        if (!TextUtils.isEmpty(external)) {
            dir = PreferenceStore.getInstance().getString(context, "dfghdfh", external);
            if (!TextUtils.isEmpty(dir)) {
                try {
                    File file = new File(dir + File.separatorChar + "record");
                    if (!file.exists())
                        file.mkdirs();

                    dir = file.getAbsolutePath();
                } catch (Exception e) {
                    dir = null;
                }
            }
        }

        return dir;
    }

    /**
     * type is passed to getExternalFilesDir to pick a typed folder; the result gets "/log/"
     * appended, or stays null when external storage is not usable.
     */
    public static String getLogDirFor(Context context, String type) {

        String dir = getExternalFilesDirPath(context, type);
        if (!TextUtils.isEmpty(dir))
            dir = dir + "/" + "log" + "/";

        return dir;
    }

    /**
     * Uses the external cache dir with no permission check; returns null when the device reports
     * no external cache.
     */
    public static String getSentDir(Context context) {
        String dir = null;
        File externalCache = context.getExternalCacheDir();
        if (externalCache != null) {
            File file = new File(externalCache.toString() + File.separator + "sent" + File.separator);
            if (!file.exists())
                file.mkdirs();

            dir = file.getAbsolutePath();
        }

        return dir;
    }

    /**
     * Returns the stored-folder preference, or the external files dir by default, without creating
     * anything; null when external storage is not usable.
     */
    public static String getStoredDir(Context context) {
        String dir = null;

        String external = getExternalFilesDirPath(context, null);
        if (!TextUtils.isEmpty(external)) {
            dir = PreferenceStore.getInstance().getString(context, "oewinvrqc", external);
            if (!TextUtils.isEmpty(dir)) {
                try {
                    File file = new File(dir);
                    file.exists();
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return dir;
    }

    public static String getExternalFilesDirPath(Context context, String type) {
        // Both the write permission and a mounted state are required; without either, callers get
        // null and take their own fallback.
        if (PermissionUtils.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && isExternalStorageMounted())
            return context.getExternalFilesDir(type).getAbsolutePath();

        return null;
    }

    /**
     * 判断外部储存空间是否被挂载
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }
}
