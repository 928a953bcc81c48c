/*
 * Keeps the locations of three cached avatar JPEG files and writes bitmaps to disk as JPEG. The
 * constructor resolves those files inside the avatar directory that FileUtils gives for the
 * activity. saveBitmap is static and works on any path. It returns a Uri from FileUtils for the
 * file it wrote.
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 对头像的缓存
 */
public class AvatarStorage {

    int avatarWidth = 400;
    int avatarHeight = 400;

    static String avatar1FileName = "avatar1.jpg";
    static String avatar2FileName = "avatar2.jpg";
    static String avatar3FileName = "avatar3.jpg";

    File avatar1File;
    File avatar2File;
    File avatar3File;

    /**
     * Only builds File objects. Nothing is read, created or written here, so the three files may
     * not exist yet.
     */
    public AvatarStorage(Activity activity){
        String avatarDir = FileUtils.getAvatarDir(activity);

        avatar1File = new File(avatarDir, avatar1FileName);
        avatar2File = new File(avatarDir, avatar2FileName);
        avatar3File = new File(avatarDir, avatar3FileName);
    }

    /**
     * 把bitmap图片保存到指定路径下
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String path) {
        File file = new File(path);
        FileOutputStream fOut;
        try {
            if (file.exists()) {
                file.delete();
            }
            // The file is deleted and recreated before the bitmap null check. A null bitmap
            // therefore leaves an empty file behind, and the method falls through to return null.
            file.createNewFile();
            if (bitmap != null) {
                fOut = new FileOutputStream(file);

                // Quality 100 is the highest JPEG setting. compress writes into fOut, which is
                // flushed and closed before the Uri is built.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();

                return FileUtils.getFileUri(context, file);
            }
        } catch (IOException e1) {
            // An I/O error is only printed. The caller then gets null, the same result as for a
            // null bitmap.
            e1.printStackTrace();
        }
        return null;
    }
}
