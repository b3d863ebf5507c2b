/*
 * Loads images into ImageView widgets through a Volley ImageLoader backed by a two-level cache: an
 * in-memory LruCache of Bitmaps sized in bytes, and a DiskLruCache of JPEG files in a "thumb"
 * cache directory. getInstance builds one shared instance lazily. A lookup checks memory, then
 * disk, and copies disk hits into memory. On a miss the loader fetches the image itself and passes
 * it to putBitmap, which stores it in memory at once and writes it to disk on an AsyncTask. Both
 * levels use the same 10 MiB limit and are keyed by the MD5 hex of the URL.
 */
package cn.syrerix.android.sdk.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.LruCache;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;
import cn.syrerix.android.sdk.util.Logger;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 缩略图管理器
 */
public class ImageManager {

  /**
   * 内存及磁盘图片缓存
   */
  private class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    /**
     * 存储目录名
     */
    private final String CACHE_DIRECTORY = "thumb";

    /**
     * 磁盘缓存
     */
    private DiskLruCache mDiskLruCache;

    /**
     * 存储图片
     */
    private class SaveBitmapTask extends AsyncTask<Void, Void, Boolean> {

      /**
       * 缓存键
       */
      private String mKey;

      /**
       * 图片对象
       */
      private Bitmap mBitmap;

      public SaveBitmapTask(String key, Bitmap bitmap) {
        this.mKey = key;
        this.mBitmap = bitmap;
      }

      /**
       * Runs off the main thread. It writes the bitmap as JPEG at quality 100 into value slot 0,
       * the only slot since the cache was opened with one value per entry. commit publishes the
       * entry and abort discards a partial write. It always returns null, so onPostExecute
       * receives null.
       */
      @Override
      protected Boolean doInBackground(Void... params) {
        OutputStream os = null;
        try {
          DiskLruCache.Editor editor = mDiskLruCache != null ? mDiskLruCache.edit(mKey) : null;
          // A null editor (or no disk cache) means nothing is written for this key this time.
          if (editor != null) {
            os = editor.newOutputStream(0);
            boolean result = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            if (result) {
              editor.commit();
            } else {
              editor.abort();
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
          Logger.e(LOG_TAG, "IOException: ", e);
        } finally {
          try {
            if (os != null) {
              os.flush();
              os.close();
            }
          } catch (IOException e) {
            Logger.e(LOG_TAG, "IOException: ", e);
          }
        }
        return null;
      }

      /**
       * Runs on the main thread after the write and flushes the disk cache journal, so the new
       * entry is recorded even if the process dies before release.
       */
      @Override
      protected void onPostExecute(Boolean aBoolean) {
        flushCache();
      }
    }

    /**
     * 构造函数
     *
     * @param context 环境对象
     * @param maxSize 缓存大小
     */
    public BitmapCache(Context context, int maxSize) {
      // LruCache measures maxSize in the units returned by sizeOf, which here are bytes.
      super(maxSize);
      // If opening fails, mDiskLruCache stays null and only the memory cache works; every disk
      // path checks for null.
      initDiskCache(context);
    }

    /**
     * 初始化磁盘缓存
     *
     * @param context 环境对象
     */
    private void initDiskCache(Context context) {
      try {
        File cacheDir = getDiskCacheDir(context, CACHE_DIRECTORY);
        if (!cacheDir.exists()) {
          cacheDir.mkdirs();
        }
        // DiskLruCache drops stored entries when this version differs from the one it recorded, so
        // a new app versionCode starts with an empty disk cache.
        int appVersion = getAppVersion(context);
        mDiskLruCache = DiskLruCache.open(cacheDir, appVersion, 1, MAX_SIZE);
      } catch (IOException e) {
        Logger.e(LOG_TAG, "IOException: ", e);
      }
    }

    /**
     * 获取图片
     *
     * @param url 图片地址
     * @return Bitmap 图片对象
     */
    public Bitmap getBitmap(String url) {
      // Drops everything before the first "http" so the key depends only on the URL part of
      // whatever string the loader passes. A string without "http" makes indexOf return -1 and
      // substring throw StringIndexOutOfBoundsException.
      url = url.substring(url.indexOf("http"));
      String key = hashKey(url);
      Bitmap bitmap = get(key); // 首先尝试从内存中读取
      if (bitmap != null) {
        return bitmap;
      }
      InputStream in = null;
      try {
        DiskLruCache.Snapshot snapshot = mDiskLruCache != null ? mDiskLruCache.get(key) : null;
        if (snapshot != null) {
          in = snapshot.getInputStream(0);
          bitmap = BitmapFactory.decodeStream(in);
          if (bitmap != null) {
            // Copies the disk hit into memory so the next lookup skips decoding.
            put(key, bitmap);
            return bitmap;
          }
        }
      } catch (IOException e) {
        Logger.e(LOG_TAG, "IOException: ", e);
      } finally {
        try {
          if (in != null) {
            in.close();
          }
        } catch (IOException e) {
          Logger.e(LOG_TAG, "Exception occurred while close inputStream: ", e);
        }
      }
      // A null result makes the ImageLoader fetch the image over the network and later call
      // putBitmap.
      return null;
    }

    /**
     * 存储图片
     *
     * @param url    图片地址
     * @param bitmap 图片对象
     */
    public void putBitmap(String url, Bitmap bitmap) {
      // Uses the same trimming and hashing as getBitmap, so a stored image is found again under
      // the same key.
      url = url.substring(url.indexOf("http"));
      String key = hashKey(url);
      put(key, bitmap);
      // The memory entry is usable at once; the disk copy appears only after the background task
      // commits.
      new SaveBitmapTask(key, bitmap).execute();
    }

    /**
     * Returns the bitmap's memory size in bytes. For example, a 100x100 ARGB_8888 bitmap has 400
     * row bytes times 100 rows, which is 40000 bytes.
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        return bitmap.getAllocationByteCount();
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
        return bitmap.getByteCount();
      }
      return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * 获取缓存目录
     *
     * @param context    环境对象
     * @param uniqueName 文件名
     * @return File 磁盘缓存文件
     */
    private File getDiskCacheDir(Context context, String uniqueName) {
      File cachePath;
      // Uses the external cache directory when external storage is mounted or built in, and
      // otherwise the internal cache directory.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
              !Environment.isExternalStorageRemovable()) {
        cachePath = context.getExternalCacheDir();
      } else {
        cachePath = context.getCacheDir();
      }
      return new File(cachePath, File.separator + uniqueName);
    }

    /**
     * 获取应用版本
     *
     * @param context 环境对象
     * @return int 应用版本
     */
    private int getAppVersion(Context context) {
      try {
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        Logger.e(LOG_TAG, "NameNotFoundException: ", e);
      }
      // Used when the package lookup fails, so the disk cache still opens with a fixed version.
      return 1;
    }

    /**
     * md5 散列
     *
     * @param key 原路径
     * @return String 散列后文件名
     */
    private String hashKey(String key) {
      String cacheKey;
      try {
        // MD5 gives a fixed 32-character hex name that is valid as a file name whatever the URL
        // contains.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(key.getBytes());
        cacheKey = bytesToHexString(digest.digest());
      } catch (NoSuchAlgorithmException e) {
        // Fallback key: the decimal String.hashCode of the URL, which different URLs can share.
        cacheKey = String.valueOf(key.hashCode());
      }
      return cacheKey;
    }

    /**
     * 转换成十六进制数
     *
     * @param bytes 初始字节数组
     * @return String 转后结果
     */
    private String bytesToHexString(byte[] bytes) {
      StringBuilder sb = new StringBuilder();
      for (byte b : bytes) {
        // Masking with 0xFF makes the byte unsigned, so byte -1 becomes 255 and gives "ff". A
        // one-digit result such as "a" for 10 is padded to "0a" so each byte gives exactly two
        // characters.
        String hex = Integer.toHexString(0xFF & b);
        if (hex.length() == 1) {
          sb.append('0');
        }
        sb.append(hex);
      }
      return sb.toString();
    }

    /**
     * 刷新缓存
     */
    public void flushCache() {
      try {
        if (mDiskLruCache != null) {
          mDiskLruCache.flush();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    /**
     * 释放资源
     */
    public void release() {
      try {
        if (mDiskLruCache != null) {
          mDiskLruCache.close();
        }
      } catch (IOException e) {
        Logger.e(LOG_TAG, "IOException: ", e);
      }
    }
  }

  /**
   * 单例对象
   */
  private static volatile ImageManager mInstance;


  /**
   * 获取单例对象
   *
   * @param context 环境变量
   * @return ImageManager 单例
   */
  public static ImageManager getInstance(Context context) {
    // Double-checked locking. The unsynchronized check avoids locking once the instance exists,
    // and volatile makes the fully built instance visible to other threads.
    if (mInstance == null) {
      // The application context is used for both the Volley queue and the cache directory, so the
      // singleton does not depend on the caller's Activity.
      init(context.getApplicationContext()); // 获取到应用的环境
    }
    return mInstance;
  }

  /**
   * 初始化
   *
   * @param context 环境变量
   */
  private static synchronized void init(Context context) {
    if (mInstance == null) {
      mInstance = new ImageManager(context);
    }
  }

  /**
   * Instance field initializers run before the constructor body, so MAX_SIZE (10485760) and
   * LOG_TAG are set before BitmapCache reads them.
   */
  private final int MAX_SIZE = 10 * 1024 * 1024;
  private final String LOG_TAG = ImageManager.class.getSimpleName();

  /**
   * 图片加载器
   */
  private ImageLoader mImageLoader;

  /**
   * 图片缓存
   */
  private BitmapCache mBitmapCache;

  /**
   * 构造函数
   *
   * @param context 环境变量
   */
  private ImageManager(Context context) {
    RequestQueue requestQueue = Volley.newRequestQueue(context);
    mBitmapCache = new BitmapCache(context, MAX_SIZE);
    mImageLoader = new ImageLoader(requestQueue, mBitmapCache);
  }

  /**
   * 获取图片
   *
   * @param imageView imageView 对象
   * @param url       图片地址
   */
  public void getBitmap(ImageView imageView, String url) {
    // Resource ids of 0 mean the listener sets no default or error image on the view.
    ImageLoader.ImageListener listener =
            ImageLoader.getImageListener(imageView, 0, 0);
    mImageLoader.get(url, listener);
  }

  /**
   * 释放资源
   */
  public void release() {
    if (mBitmapCache != null) {
      mBitmapCache.release();
    }
    // After release this instance can no longer load images, since mImageLoader is null. Callers
    // should get a new one from getInstance.
    mImageLoader = null;
    // Clearing the singleton makes the next getInstance build a fresh manager with a newly opened
    // disk cache.
    mInstance = null;
  }
}
