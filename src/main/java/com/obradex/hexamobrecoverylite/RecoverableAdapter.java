/*
 * Builds the rows of a list of recoverable files, each row showing the name, the deletion date, a
 * readable size and a type icon or thumbnail. The constructor starts a fresh shared
 * ThumbnailThread and, through loadItems, copies the RecoverableFile entries into FileItem rows.
 * getView reads each row by position from the static recoveredItems. For image and video
 * extensions it asks the thread's cache for a thumbnail. On a miss it hands the thread the
 * adapter's paths list and a handler that calls notifyDataSetChanged, so rows redraw once
 * thumbnails come in.
 */
package com.obradex.hexamobrecoverylite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows are drawn from recoveredItems, which skips zero-size files, and counted by the paths that
 * loadItems keeps beside it.
 */
public class RecoverableAdapter extends ArrayAdapter<RecoverableFile> {
	/**
	 * Passed to each new ThumbnailThread, which derives its decode sample size from the height: 48
	 * / 8 = 6.
	 */
	public static int thumbnailWidth  = 4 * 12;
	public static int thumbnailHeight = 4 * 12;
	/**
	 * Static, so the thread built for one adapter is replaced, not stopped, when the next adapter
	 * is constructed.
	 */
	public static ThumbnailThread thumbnailThread = null;

	String displayName = null;
	String dateText = null;
	private static LayoutInflater inflater = null;
	private Context context = null;
	Intent shareIntent = null;
	File file = null;
	String path = null;
	String name = null;
	File thumbFile = null;
	String fileName = null;
	String extension = null;
	Bitmap bitmap = null;
	Bitmap placeholderBitmap = null;
	Bitmap iconBitmap = null;
	/**
	 * Keeps at most two decimals and drops trailing zeros, so 1.50 prints as 1.5.
	 */
	DecimalFormat sizeFormat = new DecimalFormat("#.##");
	int position = -1;
	Cursor cursor = null;
	List<RecoverableFile> items = null;
	String mimeType = null;
	String label = null;

	File currentFile = null;
	Bitmap currentBitmap = null;
	ArrayList<String> paths = new ArrayList<String>();
	public static ArrayList<FileItem> recoveredItems = null;
	SharedPreferences preferences = null;	

	public RecoverableAdapter(Context context, int textViewResourceId,
		List<RecoverableFile> objects, Cursor cursor) {
		super(context, textViewResourceId, objects);		

		this.cursor = cursor;
		this.context = context;
		this.items = objects;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Clearing first means every adapter builds its own thread; it shares only the static
		// bitmap cache with older ones.
		thumbnailThread = null;

		if (thumbnailThread == null) {
			thumbnailThread = new ThumbnailThread(thumbnailWidth,
					thumbnailHeight, this.context);
		}

		loadItems(this.items);
	}

	/**
	 * Rebuilds the static recoveredItems from scratch and appends each kept path to paths in the
	 * same order, so an index names the same file in both.
	 */
	public void loadItems(List<RecoverableFile> items) {
		recoveredItems = null;
		recoveredItems = new ArrayList<FileItem>();
		FileItem fileItem = null;
	
		// Any exception ends the copy silently and keeps the rows built so far.
		try {
			int I;
			for (I=0; I < items.size(); I++)
			{
				System.out.print("I="+I);
				
				// A zero size drops the entry from both lists, so row positions stop matching
				// positions in items. Example: sizes 10, 0, 5 give rows 0 and 1 for items 0 and 2.
				if (items.get(I).getSize() == 0)
					continue;
				
	            fileItem = new FileItem();
	            fileItem.setInode(items.get(I).getId());
	            fileItem.setName(items.get(I).getPath());
	            fileItem.setExtension(items.get(I).getType());
				fileItem.setSize(items.get(I).getSize());
				fileItem.setDate(items.get(I).getWhenWasDeleted());
				fileItem.setStatus(items.get(I).getSelected());
		
				paths.add(fileItem.getName());
	            recoveredItems.add(fileItem);
			}
		}
		catch (Exception d) {
		}		
	}

	// One path per row that loadItems kept. paths belongs to this adapter, while recoveredItems is
	// replaced by the newest adapter's list.
	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
	
		try {
			// Reuse the row's ViewHolder, or inflate a new row and create one
			ViewHolder holder = null;
			if (view != null) {
				holder = (ViewHolder) view.getTag();
			} else {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.filacero, parent, false);

				holder = new ViewHolder();
				holder.nameText = (TextView) view.findViewById(R.id.nomcero);
				holder.dateText = (TextView) view.findViewById(R.id.dataesborratcero);
				holder.sizeText = (TextView) view.findViewById(R.id.tamanycero);
				holder.iconView = (ImageView) view.findViewById(R.id.iconlistcero);
				view.setTag(holder);
			}

			recoveredItems.get(position).getInode();
			
			holder.nameText.setText(recoveredItems.get(position).getName());

			// Apliquem propietats als GUI widgets de cadascuna de les files
			String myPath = null;

			myPath = (String) holder.nameText.getText();

			currentFile = null;
			// The file sits under the folder from preference rutaaobservar with .1 appended,
			// followed by the row's path; its absolute path is the key for the thumbnail cache.
			currentFile = new File(preferences.getString("rutaaobservar", "/storage/sdcard0/hexamobrecoverylite") + ".1/" + myPath);
			
			currentFile.setExecutable(true, false);
			currentFile.setReadable(true, false);
			currentFile.setWritable(true, false);

			extension = recoveredItems.get(position).getExtension();

			double fileSize = recoveredItems.get(position).getSize();

			// Afegim el tamany
			if (fileSize >= 1024 * 1024) {
				String output = sizeFormat.format(fileSize / (1024 * 1024)) + " MB";
				holder.sizeText.setText(output);
			} else {
				if (fileSize >= 1024 && fileSize < 1024 * 1024) {
					String output = sizeFormat.format(fileSize / (1024)) + " KB";
					holder.sizeText.setText(output);
				} else if (fileSize < 1024) {
					String output = sizeFormat.format(fileSize) + " bytes";
					holder.sizeText.setText(output);
				}
			}

			// A date containing 0000-00 is shown empty; a null date throws here, and the catch at
			// the end returns the row as filled so far.
			if (recoveredItems.get(position).getDate().matches(".*0000-00.*")) {
				holder.dateText.setText("");
			} else {
				holder.dateText.setText(recoveredItems.get(position).getDate());
			}

			// The default icon is set first so that a reused row does not keep the previous file's
			// picture when no branch below replaces it.
			holder.iconView.setImageResource(R.drawable.tipusnpi);

			// Gestió de la càrrega optimitzada de miniatures
			if (currentFile != null) {
				// Image and video extensions get a generated thumbnail; only a cache hit shows it
				// now, and a miss keeps the default icon until the redraw.
				if (extension.equalsIgnoreCase("jpg")
					|| extension.equalsIgnoreCase("jpeg")
					|| extension.equalsIgnoreCase("png")
					|| extension.equalsIgnoreCase("bmp")
					|| extension.equalsIgnoreCase("psd")
					|| extension.equalsIgnoreCase("psd")
					|| extension.equalsIgnoreCase("xcf")
					|| extension.equalsIgnoreCase("wmf")
					|| extension.equalsIgnoreCase("jng")
					|| extension.equalsIgnoreCase("tif")
					|| extension.equalsIgnoreCase("x3f")
					|| extension.equalsIgnoreCase("gif")
					|| extension.equalsIgnoreCase("tiff")
					|| extension.equalsIgnoreCase("3gp")
					|| extension.equalsIgnoreCase("3g2")
					|| extension.equalsIgnoreCase("avi")
					|| extension.equalsIgnoreCase("mp4")
					|| extension.equalsIgnoreCase("flv")
					|| extension.equalsIgnoreCase("mkv")
					|| extension.equalsIgnoreCase("mov")
					|| extension.equalsIgnoreCase("mpg")
					|| extension.equalsIgnoreCase("wmv")
					|| extension.equalsIgnoreCase("asf")
					|| extension.equalsIgnoreCase("riff")) {

					// The key must equal the path the thread caches under, which it builds from
					// TotalRecovery.watchedRecoverDir plus .1 and the row path.
					Bitmap bitmap = thumbnailThread
							.getCachedBitmap(currentFile.getAbsolutePath());
					if (bitmap == null) {
						// Run a thread to generate the thumbnail
						Handler handler = new Handler(new Handler.Callback() {
							public boolean handleMessage(Message msg) {
								RecoverableAdapter.this.notifyDataSetChanged();
									return true;
								}
							}
						);

						// The thread keeps a reference to paths, not a copy, and walks every path,
						// not just this row's.
						thumbnailThread.setSource(paths, TotalRecovery.watchedRecoverDir + ".1", handler);
						try {
							// A Thread can be started only once, and calling start on a finished
							// one throws IllegalThreadStateException, caught here, so a miss after
							// the pass has ended starts nothing.
							if (!thumbnailThread.isAlive()) {
								thumbnailThread.start();
							}
						} catch (IllegalThreadStateException e) {
						}
					} else {
						holder.iconView.setImageBitmap(bitmap);
					}
				} else if (extension.equalsIgnoreCase("jpg")
						|| extension.equalsIgnoreCase("jpeg")
						|| extension.equalsIgnoreCase("png")
						|| extension.equalsIgnoreCase("bmp")
						|| extension.equalsIgnoreCase("psd")
						|| extension.equalsIgnoreCase("psd")
						|| extension.equalsIgnoreCase("xcf")
						|| extension.equalsIgnoreCase("wmf")
						|| extension.equalsIgnoreCase("jng")
						|| extension.equalsIgnoreCase("tif")
						|| extension.equalsIgnoreCase("x3f")
						|| extension.equalsIgnoreCase("gif")
						|| extension.equalsIgnoreCase("tiff")) {
					holder.iconView.setImageResource(R.drawable.tipusimagegeneric);
				} else if (extension.equalsIgnoreCase("3gp")
						|| extension.equalsIgnoreCase("3g2")
						|| extension.equalsIgnoreCase("avi")
						|| extension.equalsIgnoreCase("mp4")
						|| extension.equalsIgnoreCase("flv")
						|| extension.equalsIgnoreCase("mkv")
						|| extension.equalsIgnoreCase("mov")
						|| extension.equalsIgnoreCase("mpg")
						|| extension.equalsIgnoreCase("wmv")
						|| extension.equalsIgnoreCase("asf")
						|| extension.equalsIgnoreCase("riff")) {
					holder.iconView.setImageResource(R.drawable.tipusvideogeneric);
				} else if (extension.equalsIgnoreCase("mp3")
					|| extension.equalsIgnoreCase("wav")
					|| extension.equalsIgnoreCase("ogg")
					|| extension.equalsIgnoreCase("ogm")
					|| extension.equalsIgnoreCase("asf")
					|| extension.equalsIgnoreCase("wma")) {
					holder.iconView.setImageResource(R.drawable.tipusaudiogeneric);
				}
			}

			holder.iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentBitmap = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return view;
	}

	/**
	 * Caches the row's child views in the row's tag so reuse skips findViewById; getView fills
	 * only nameText, dateText, sizeText and iconView.
	 */
	public class ViewHolder {			
		RelativeLayout rowLayout;
		CheckBox checkBox;
		TextView titleText;
		TextView nameText;
		TextView dateText;
		TextView sizeText;
		ImageView iconView;

		ViewHolder() {
			rowLayout = null;
			checkBox = null;
			titleText = null;
			nameText = null;
			dateText = null;
			sizeText = null;
			iconView = null;
		}
	}	
	
/**
 * One row's data copied from a RecoverableFile; inode starts at -1 and size at 0 until loadItems
 * sets them.
 */
public class FileItem
{
    long  inode;
    String name;
    String extension;
    String date;
	long size;
	String path;
	int status;
	
public FileItem()
{
	this.inode = -1;
    this.name = null;
    this.extension = null;
    this.date = null;
	this.path = null;
	this.status = 0;
}

public long getInode() {
  return this.inode;
}

public String getName() {
    return this.name;
}

public String getExtension() {
    return this.extension;
}

public String getDate() {
    return this.date;
}

public long getSize() {
	return this.size;
}

public void setName(String str) {
    this.name = str;
}

public void setInode(long inode) {
    this.inode = inode;
}

public void setSize(long size) {
	this.size = size;
}

public void setExtension(String str) {
    this.extension = str;
}

public void setDate(String str) {
    this.date = str;
}

public void setStatus(int status) {
	this.status = status;
}

}

}
