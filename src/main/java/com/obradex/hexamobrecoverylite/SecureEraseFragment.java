/*
 * Lists the plain files of a folder named in preferences, using a RecoverableAdapter. After a tap
 * is confirmed, it overwrites the chosen file with zeros, syncs it, deletes it and rebuilds the
 * list from disk. The folder is read once when the activity is created, and every later reload
 * lists that same folder.
 */
package com.obradex.hexamobrecoverylite;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files of the folder saved under "rutaacarregaraborratsegur" ("none" when nothing was
 * saved). A tap asks to confirm, then the file's bytes are overwritten, the file is deleted and the
 * folder is listed again.
 */
public class SecureEraseFragment extends ListFragment {
	/**
	 * Set in onActivityCreated, and read by both loadFiles and the tap handler.
	 */
	File folder = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setSubtitle(R.string.BorratSegur);

		folder = new File(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("rutaacarregaraborratsegur", "none"));
		setEmptyText(getString(R.string.nohiaarxius));
		loadFiles();
	}

	public void loadFiles() {
		List<RecoverableFile> files = new ArrayList<RecoverableFile>();
		// listFiles gives null when the path is not a readable folder, such as the default "none".
		// The list is then empty and the empty text shows.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isFile()) {
					RecoverableFile file = new RecoverableFile();
					file.setPath(child.getName());
					file.setSize(child.length());
					// Takes the text after the last dot, so "a.tar.gz" gives "gz". A name with no
					// dot makes lastIndexOf return -1, so the whole name becomes the type.
					file.setType(child.getName().substring(child.getName().lastIndexOf(".") + 1));
					file.setWhenWasDeleted("");
					files.add(file);
				}
			}
		}
		setListAdapter(new RecoverableAdapter(getActivity(), R.layout.filacero, files, null));
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// The row's name is looked up by position in RecoverableAdapter's static recoveredItems
		// and joined to the folder.
		final File file = new File(folder, RecoverableAdapter.recoveredItems.get(position).getName());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.confirmaresborrat) + "\n" + file.getName())
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						erase(file);
						// Listing again drops the erased file from the screen.
						loadFiles();
					}
				}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	// Writes zeros over every byte on the disk, then deletes the file
	static void erase(File file) {
		byte[] zeros = new byte[65536];
		try {
			RandomAccessFile data = new RandomAccessFile(file, "rw");
			// Writes in 64 KiB chunks up to the file's current length. For example, 100000 bytes
			// take one 65536-byte write and one of 34464, and an empty file takes none.
			for (long left = data.length(); left > 0; left -= zeros.length) {
				data.write(zeros, 0, (int) Math.min(left, zeros.length));
			}
			// Syncing before the delete puts the zeros on storage first. On an IOException the
			// trace is printed and the file may stay in place.
			data.getFD().sync();
			data.close();
			file.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
