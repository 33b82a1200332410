/*
 * Checks for and stores images in an "icons" folder under the app's files directory, using file
 * names given by callers. Both methods resolve canonical paths and refuse any name that lands
 * outside that folder, such as one starting with "../". GIFs are stored as their decoded base64
 * bytes; other images are decoded to a Bitmap and written back as PNG, and non-background images
 * over 128 pixels on a side are refused. saveImage returns true only when a file was written.
 */
package rils.apps.touchportal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    public static boolean isImageAvailableOnDisc(Context context, String imageUid) {
        File iconsDir = new File(context.getFilesDir().getAbsolutePath() + "/icons");
        File file = new File(context.getFilesDir().getAbsolutePath() + "/icons/" + imageUid);
        // A name resolving outside the folder counts as not available, even if that file exists.
        if (!isInsideFolder(iconsDir, file)) return false;
        return file.exists();
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator stops a sibling such as ".../icons2/a" from passing, since
            // ".../icons/" is not its prefix; a path that can't be resolved counts as outside.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Save a base64 encoded image to the icons folder on disk
     */
    public static boolean saveImage(Context context, String content, String filename){
        File iconsDir = new File(context.getFilesDir().getAbsolutePath() + "/icons");
        // Creates the folder if missing so the stream below can open the file; the return value is
        // not checked.
        iconsDir.mkdirs();
        File file = new File(context.getFilesDir().getAbsolutePath() + "/icons/" + filename);
        if (!isInsideFolder(iconsDir, file)) return false;
        // Any earlier file is removed first, so a failed save leaves no older copy behind.
        if (file.exists()) file.delete();
        // Matches ".gif" anywhere in the name, not only as the ending.
        if (filename.contains(".gif")) {
            //GIFs are written as the decoded bytes, without going through a Bitmap
            byte[] decodedString = Base64.decode(content.getBytes(), Base64.DEFAULT);

            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                // closed even when the write fails
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(decodedString);
                }
            } catch (Exception e) {
                Log.e("TP", "saveImage: " + e.getLocalizedMessage());
                return false;
            }
            return true;
        } else {
            final Bitmap icon;
            try {
                // A failed decode returns null, handled as false below; running out of memory
                // shows the user a message and also returns false.
                icon = ImageUtil.base64StringToBitmap(content);
            } catch (OutOfMemoryError e) {
                ToolUtil.showMessage(context, "Image too big!", "The image " + filename + " is too big. There is not enough memory to load this image. Image will not be cached.");
                return false;
            }
            if (icon != null) {
                //Images other than backgrounds larger than 128x128 are not cached
                if (!filename.contains("BG_") && (icon.getWidth() > 128 || icon.getHeight() > 128)) {
                    icon.recycle();
                    return false;
                }

                //Save image to disk
                FileOutputStream out = null;
                try {
                    try {
                        out = new FileOutputStream(file);
                    } catch (Exception e) {
                        icon.recycle();
                        return false;
                    }
                    try {
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        icon.recycle();
                        return false;
                    }
                    icon.recycle();
                } finally {
                    icon.recycle();
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * decodeByteArray returns null when the bytes are not a decodable image.
     */
    public static Bitmap base64StringToBitmap(String base64){
        byte[] stateBytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(stateBytes, 0, stateBytes.length);
    }
}
