/*
 * Handles photo files on external storage through a single lazily created instance: it resolves
 * the public Pictures directory, creates timestamped .jpg files in named subfolders, asks the
 * media scanner to index a saved path and decodes downsampled thumbnails. A static block tries
 * CameraSupport.initialize() once at class load, and isEnabled uses that outcome and caches its
 * answer for the life of the process. Further helpers report whether external storage is mounted
 * and whether any activity handles an intent action.
 */
package app.fenvivik;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.melnobex.library.fenvivik.CameraSupport;
import com.melnobex.truthordarepg.R;
import com.utils.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ImageStorage {

  private static boolean sLibraryLoaded;

  static {
    // Catching Throwable also covers Errors, so a failed initialization leaves sLibraryLoaded
    // false instead of breaking class initialization.
    try {
      CameraSupport.initialize();
      sLibraryLoaded = true;
    } catch (Throwable e) {
      sLibraryLoaded = false;
    }
  }

  /**
   * A Boolean rather than a boolean, so null means isEnabled has not computed it yet.
   */
  private static Boolean cachedEnabled;

  private static ImageStorage instance;
  protected File directory;

  private ImageStorage() {
    try {
      // Both the method and the field are looked up by name; any failure in lookup or invocation
      // falls back to a Pictures folder under the external storage root.
      Method getExternalDir = Environment.class.getMethod("getExternalStoragePublicDirectory", String.class);
      Field dirPictures = Environment.class.getField("DIRECTORY_PICTURES");

      String dirName = (String) dirPictures.get(null);
      directory = (File) getExternalDir.invoke(null, dirName);
    } catch (Exception e) {
      directory = new File(Environment.getExternalStorageDirectory() + "/Pictures");
    }
  }

  /**
   * Created on the first call; later calls return the same object and directory.
   */
  public static ImageStorage getInstance() {
    if (instance == null) {
      instance = new ImageStorage();
    }
    return instance;
  }

  private File getOrCreateDirectory(String dirName) {
    File dir = new File(directory, dirName);
    // A plain file already at that path also fails this check, and mkdirs then fails, so the
    // method logs and returns null.
    if (!dir.exists() || !dir.isDirectory()) {
      if (!dir.mkdirs()) {
        dir = null;
        AppUtils.helper.log("examplestudio.fenvivik", String.format("%s/%s not created", directory, dirName));
      }
    }
    return dir;
  }

  public static boolean isEnabled(Context context) {
    if (cachedEnabled == null) {
      if (sLibraryLoaded) {
        cachedEnabled = CameraSupport.hasCamera(context);
      } else {
        // Without the native support library, assume enabled.
        cachedEnabled = true;
      }
    }
    return cachedEnabled;
  }

  public File createImageFile(String dirName) throws IOException {
    // The stamp uses the default locale and time zone; createTempFile adds random characters
    // before .jpg, so two calls in the same second still get distinct files.
    String imageFileName = "img"
        + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";

    File dir = getOrCreateDirectory(dirName);

    // Returns null when the folder could not be made; an IOException from createTempFile reaches
    // the caller.
    return dir != null ? File.createTempFile(imageFileName, ".jpg", dir) : null;
  }

  /**
   * @return true if the scan was at least attempted successfully (doesn't mean it actually worked)
   */
  public boolean scanFile(Context context, String path) {
    boolean result;

    // True means the broadcast was sent, not that the file was indexed; a null path or a failed
    // send gives false.
    if (path != null) {
      try {
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri contentUri = Uri.fromFile(new File(path));
        scanIntent.setData(contentUri);
        context.sendBroadcast(scanIntent);
        result = true;
      } catch (Exception e) {
        e.printStackTrace();
        result = false;
      }
    } else {
      result = false;
    }

    return result;
  }

  public Bitmap decodeThumbnail(Context context, String path) {
    int thumbWidth = context.getResources().getDimensionPixelSize(R.dimen.imgThumbnailWidth);
    int thumbHeight = context.getResources().getDimensionPixelSize(R.dimen.imgThumbnailHeight);

    Bitmap bitmap;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      // This first pass reads only the image size into options and does not allocate pixels.
      BitmapFactory.decodeFile(path, options);

      int imageWidth = options.outWidth;
      int imageHeight = options.outHeight;
      // A 4000x3000 image for a 200x150 thumbnail gives min(20, 20) = 20; BitmapFactory rounds a
      // sample size down to a power of two, so 16 is used, and 0 for an image smaller than the
      // thumbnail acts as 1.
      int scale = Math.min(imageWidth / thumbWidth, imageHeight / thumbHeight);

      // Decode again with an appropriate sample size to save memory.
      options.inJustDecodeBounds = false;
      options.inSampleSize = scale;
      options.inPurgeable = true;
      bitmap = BitmapFactory.decodeFile(path, options);
    } catch (Exception e) {
      e.printStackTrace();
      bitmap = null;
    }

    return bitmap;
  }

  public boolean isExternalStorageMounted() {
    String state = android.os.Environment.getExternalStorageState();
    return android.os.Environment.MEDIA_MOUNTED.equals(state);
  }

  public boolean hasActivityFor(Context context, String action) {
    PackageManager packageManager = context.getPackageManager();
    Intent intent = new Intent(action);
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    // True when at least one activity matches the action with the default category.
    return list.size() > 0;
  }
}
