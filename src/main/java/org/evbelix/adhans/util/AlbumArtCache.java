package org.evbelix.adhans.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Random;

/**
 * Helper class for dealing with album art and the cache that stores it. This
 * class allows for downloading and then storing the bitmap in an LRU cache
 * structure.
 */
public final class AlbumArtCache {

	private static final String TAG = "AlbumArtCache";

	/**
	 * Lazily created and not synchronized, so the first call is expected from one thread.
	 */
	private static AlbumArtCache sInstance;

	public static AlbumArtCache getInstance(Context context) {
		if (sInstance == null)
			sInstance = new AlbumArtCache(context);

		return sInstance;
	}

	private DiskLruCache mCache;
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	private int mCompressQuality = 70;

	private final Object mDiskCacheLock = new Object();
	/**
	 * Stays true until the open task finishes, whether or not opening succeeds; readers wait on
	 * this flag.
	 */
	private boolean mDiskCacheStarting = true;

	private AlbumArtCache(final Context context) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				synchronized (mDiskCacheLock) {
					try {
						// Twelve MB cap, one value per entry, version 1; changing the version
						// discards existing entries.
						mCache = DiskLruCache.open(getDiskCacheDir(context,
								"mosques"), 1, 1,
								1024 * 1024 * 12);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mDiskCacheStarting = false;
						// Wakes readers blocked in getBitmapFromCache.
						mDiskCacheLock.notifyAll();
					}
				}
				return null;
			}
		}.execute();
	}

	public static abstract class FetchListener {
		public abstract void onFetched(String artUrl, Bitmap bitmap);

		public void onError(String artUrl, Exception e) {
			Log.e(TAG, "AlbumArtFetchListener: error while downloading "
					+ artUrl + " " + e.toString());
		}
	}

	public void getFromCacheOrFetch(final String url,
							  final FetchListener fetchListener) {
		Log.d(TAG, "getOrFetch: starting asynctask to fetch " + url);

		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void[] params) {
				Bitmap bitmap;
				try {
					// Entries are keyed by the URL's hashCode, so two URLs with the same hash
					// share one entry.
					bitmap = getBitmapFromCache(String.valueOf(url.hashCode()));
					if (bitmap != null)
						return bitmap;

					// A cache miss downloads, scales to at most 800 by 800, and stores the result.
					bitmap = fetchAndWriteBitmapToFile(url);
				} catch (IOException e) {
					return null;
				}

				// mCache is null if opening failed; the bitmap is then shown uncached.
				Log.d(TAG, "doInBackground: putting bitmap in cache. cache size="
						+ (mCache == null ? 0 : mCache.size()));

				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null)
					fetchListener.onError(
							url,
							new IllegalArgumentException("got null bitmaps"));
				else
					fetchListener.onFetched(url, bitmap);
			}
		};

		task.execute();
	}

	private Bitmap fetchAndWriteBitmapToFile(final String url) throws IOException {
		Bitmap bitmap = BitmapHelper.fetchAndRescaleBitmap(url, 800, 800);

		synchronized (mDiskCacheLock) {
			DiskLruCache.Editor editor = mCache == null ? null : mCache.edit(String
					.valueOf(url.hashCode()));
			// edit returns null while another edit of the same key is open; the bitmap is then
			// returned without caching.
			if (editor != null) {
				OutputStream out = null;
				try {
					out = new BufferedOutputStream(editor.newOutputStream(0),
							8192);
					bitmap.compress(mCompressFormat, mCompressQuality, out);
					// Any write error is swallowed, leaving the bitmap usable but uncached, and
					// the edit is given up so that the key can be written again.
					mCache.flush();
					editor.commit();
				} catch (Exception e) {
					editor.abortUnlessCommitted();
				} finally {
					if (out != null) {
						out.close();
					}
				}
			}
		}

		return bitmap;
	}

	public Bitmap getBitmapFromCache(String key) {
		final Bitmap bitmap;
		synchronized (mDiskCacheLock) {
			DiskLruCache.Snapshot snapshot = null;
			try {
				// Wait until the disk cache has been opened
				while (mDiskCacheStarting) {
					mDiskCacheLock.wait();
				}
				// mCache stays null if opening failed, so every lookup then returns null.
				if (mCache != null) {
					snapshot = mCache.get(key);
					if (snapshot == null) {
						return null;
					}
					final InputStream in = snapshot.getInputStream(0);
					if (in != null) {
						final BufferedInputStream buffIn = new BufferedInputStream(
								in, 8192);
						bitmap = BitmapFactory.decodeStream(buffIn);
					} else {
						return null;
					}
					return bitmap;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (snapshot != null) {
					snapshot.close();
				}
			}
		}
		return null;
	}

	/**
	 * Uses external cache when mounted or built-in, otherwise internal cache.
	 */
	private File getDiskCacheDir(Context context, String uniqueName) {
		// Check if media is mounted or storage is built-in, if so, try and use
		// external cache dir
		// otherwise use internal cache dir
		// (and the external cache dir is there: it is null while storage is not mounted)
		final File externalCacheDir = context.getExternalCacheDir();
		final String cachePath = (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) && externalCacheDir != null ? externalCacheDir
				.getPath() : context.getCacheDir().getPath();

		return new File(cachePath + File.separator + uniqueName);
	}

	public Bitmap getRandomBitmapFromCache() {
		if (mCache == null)
			return null;

		try {
			// Reads DiskLruCache's private entry map by reflection, which depends on that
			// library's internal field name.
			Field field = mCache.getClass().getDeclaredField("lruEntries");
			field.setAccessible(true);
			LinkedHashMap<String, ?> lruEntries = (LinkedHashMap<String, ?>) field.get(mCache);

			String key;
			// DiskLruCache changes the map while holding its own lock.
			synchronized (mCache) {
				if (lruEntries.isEmpty())
					return null;

				Random random = new Random();
				// Uniform pick over keys; a key whose entry has no readable value yields null.
				key = (String)lruEntries.keySet().toArray()[random.nextInt(lruEntries.size())];
			}

			return getBitmapFromCache(key);

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}
}
