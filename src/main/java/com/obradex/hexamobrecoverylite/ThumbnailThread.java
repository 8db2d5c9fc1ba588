/*
 * Generates thumbnails on a background thread for a list of recovered image and video paths. Each
 * one is written as a JPEG file under the thumbnails folder and stored in a static cache keyed by
 * the source path. The caller sets the paths, output folder and result handler through setSource
 * before start. run walks the list once and posts a message to the handler after each image or
 * video file, carrying the thumbnail or null. getCachedBitmap is read from the UI thread, and
 * setCancelled stops the walk at the next file.
 */
package com.obradex.hexamobrecoverylite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailThread extends Thread {
	private int width;
	/**
	 * The constructor overwrites this default, and only height feeds the decode sample size.
	 */
	private int height = 128;
	private ArrayList<String> filePaths;
	private String outputDir;
	private Bitmap thumbnail;
	/**
	 * Volatile so a cancel set from another thread is seen by the loop; run clears it again when
	 * it stops.
	 */
	private volatile boolean cancelled = false;
	private Handler resultHandler;
	/**
	 * Static, so the cache outlives instances and is shared across adapters, and synchronized, as
	 * every thread that each new adapter starts puts into it while the UI reads it.
	 */
	private static Map<String, Bitmap> bitmapCache = null;
	SharedPreferences preferences = null;	
	static Bitmap decodedBitmap;
	Context context;

	public ThumbnailThread(int width, int height, Context context) {
		this.height = height;
		this.width = width;
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Only the first thread constructed creates the map, and later ones reuse it.
		if (bitmapCache == null) {
			bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		}
	}
	
	private boolean isImageFile(String path) {
		String extension;
		// Takes the text after the last dot; a name with no dot yields the whole name, which
		// matches no extension.
		extension = path.substring(path.lastIndexOf(".") + 1);
		return extension.equalsIgnoreCase("png")
				|| extension.equalsIgnoreCase("jpg")
				|| extension.equalsIgnoreCase("jpeg")
				|| extension.equalsIgnoreCase("gif")
				|| extension.equalsIgnoreCase("tiff")
				|| extension.equalsIgnoreCase("tif");
	}

	private boolean isVideoFile(String path) {
		String extension;
		extension = path.substring(path.lastIndexOf(".") + 1);
		return extension.equalsIgnoreCase("3gp")
				|| extension.equalsIgnoreCase("3g2")
				|| extension.equalsIgnoreCase("avi")
				|| extension.equalsIgnoreCase("mp4")
				|| extension.equalsIgnoreCase("flv")
				|| extension.equalsIgnoreCase("mkv")
				|| extension.equalsIgnoreCase("mov")
				|| extension.equalsIgnoreCase("mpg")
				|| extension.equalsIgnoreCase("wmv")
				|| extension.equalsIgnoreCase("asf")
				|| extension.equalsIgnoreCase("riff");
	}

	public Bitmap getCachedBitmap(String key) {
		return bitmapCache.get(key);
	}

	/**
	 * Must be called before start, because run reads all three fields; the list is kept by
	 * reference.
	 */
	public void setSource(ArrayList<String> filePaths, String outputDir, Handler handler) {
		this.filePaths = filePaths;
		this.outputDir = outputDir;
		this.resultHandler = handler;		
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}	
	
	@Override
	public void run() {
	try {
			try {
				int I;
				// The size is read once, so paths added later are not visited, and a list that
				// shrinks throws IndexOutOfBoundsException, which ends the pass silently.
				int arraySize = filePaths.size();
				for (I=0; I < arraySize; I++) {
					if (cancelled == true) {
						cancelled = false;
						filePaths = null;
						return;
					}
					// The path built here becomes the cache key, so it has to match the path the
					// adapter looks up.
					File file = new File(outputDir + "/" + filePaths.get(I));

					file.setExecutable(true, false);
					file.setReadable(true, false);
					file.setWritable(true, false);

					// Get thumbnails for image and video files
					if (isImageFile(file.getName()) || isVideoFile(file.getName())) {
						// Whole kilobytes, truncated: 30,900 bytes gives 30, which still counts as
						// small below.
						long fsize = file.length() / 1024;

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferQualityOverSpeed = false;
						// Integer division comes first: a height of 48 gives 48 / 8 = 6, so the
						// decoder reads a reduced-resolution image.
						options.inSampleSize = Math.round(height / 8);
						options.inJustDecodeBounds = false;
						String absImagePath = file.getPath();
						thumbnail = null;
						try {
							// OutOfMemoryError is an Error, not an Exception, so it needs its own
							// catch to fall back to null.
							decodedBitmap = BitmapFactory.decodeFile(absImagePath, options);
						}
						catch (OutOfMemoryError e) {
							e.printStackTrace();
							decodedBitmap = null;
						}
						
						int start = absImagePath.lastIndexOf(".");
						int start2 = absImagePath.lastIndexOf("/") + 1;
						String nombre = null;
						String extension2 = null;
						if (start > 0)
						{
							nombre = absImagePath.substring(start2, start);
							extension2 = absImagePath.substring(start+1, absImagePath.length()).toLowerCase();
						}
						
						// The still-image decoder reads no video, so a video goes on to its own thumbnail.
						if (decodedBitmap != null || isVideoFile(file.getName())) {		

							File dir = new File(preferences.getString("thumbnailspath", "/data/data/com.obradex.hexamobrecoverylite/thumbs") + "/thumbs/");
							if (! dir.exists()) {
								dir.mkdirs();
							}
							String thumbFilePath = dir.getAbsolutePath() + "/" + nombre + "_thumb." + extension2;
							FileOutputStream out = new FileOutputStream(thumbFilePath);
							int quality = 100;
							try {
								// Files over 30 KB get a thumbnail 64 pixels high at JPEG quality
								// 50; a 400 x 300 decode gives width 400 * 64 / 300 = 85. Smaller
								// files keep the decoded size at quality 100.
								if (fsize > 30) {
									quality = 50;
									if (! isVideoFile(file.getName())) {
										thumbnail = Bitmap.createScaledBitmap(decodedBitmap, decodedBitmap.getWidth() * 64 / decodedBitmap.getHeight(), 64, false);
									} else {
										thumbnail = ThumbnailUtils.createVideoThumbnail(absImagePath, MediaStore.Video.Thumbnails.MICRO_KIND);
									}
								} else {
									if (! isVideoFile(file.getName()))
										thumbnail = Bitmap.createScaledBitmap(decodedBitmap, decodedBitmap.getWidth(), decodedBitmap.getHeight(), false);
									else
										thumbnail = ThumbnailUtils.createVideoThumbnail(absImagePath, MediaStore.Video.Thumbnails.MICRO_KIND);
								}
								if (thumbnail != null && thumbnail.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
									FileInputStream in = new FileInputStream(thumbFilePath);
									BitmapFactory.decodeStream(in);
									in.close();
								}
							} catch (IllegalArgumentException args) {
							} finally {
								// finally closes the output even when scaling throws
								// IllegalArgumentException.
								out.close();
							}
						}
						
						// Null when this file gave no thumbnail, as thumbnail is cleared for each file.
						bitmapCache.put(absImagePath, thumbnail);
						final Bitmap result = thumbnail;
						// Posting the Runnable moves message creation onto the handler's thread;
						// the adapter's handler ignores msg.obj and only redraws.
						resultHandler.post(new Runnable() {
							public void run() {
								Message msg = resultHandler.obtainMessage();
								msg.obj = result;
								msg.sendToTarget();
							}
						});
					}
				}
			} catch (IndexOutOfBoundsException e2) {
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
	} catch (Exception tot) {
	}
	}
}
