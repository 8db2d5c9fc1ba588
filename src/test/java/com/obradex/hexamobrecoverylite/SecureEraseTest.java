/*
 * Checks the secure erase screen on files in a folder of the card mount. It covers the listed rows
 * and shows that a confirmed tap overwrites the file in place with zeros before deleting it. It
 * also checks that No leaves everything, and that the empty text shows when no folder is saved or
 * the folder has no files.
 */
package com.obradex.hexamobrecoverylite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SecureEraseTest extends AppTest {
	/**
	 * resetDevice removes /storage/sdcard1, so each test starts without this folder.
	 */
	static final File FOLDER = new File("/storage/sdcard1/erase");

	SecureEraseFragment open(String folder) {
		start();
		// A null folder leaves the preference unset, so the screen falls back to its default path.
		if (folder != null)
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("rutaacarregaraborratsegur", folder).commit();
		click(R.id.BorratSegurButton);
		return screen("BorratSegur");
	}

	/** Taps the row of the named file and answers the dialog. */
	static void tap(SecureEraseFragment screen, String name, int answer) {
		ListView list = screen.getListView();
		// getAdapter is read on each round, because an erase puts a new adapter with fewer rows in
		// place.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.nomcero)).getText().toString().equals(name)) {
				// The click opens the confirm dialog, and its answer button is pressed at once.
				list.performItemClick(row, i, i);
				dialog().getButton(answer).performClick();
				idle();
			}
		}
	}

	/** Two files, and an empty one that the list leaves out. */
	File[] twoFiles() throws Exception {
		FOLDER.mkdirs();
		new File(FOLDER, "empty.txt").createNewFile();
		File first = new File(FOLDER, "first.txt"), second = new File(FOLDER, "second.txt");
		Files.write(first.toPath(), "first secret".getBytes());
		Files.write(second.toPath(), "second secret".getBytes());
		return new File[] { first, second };
	}

	@Test
	public void overwritesAndDeletesTheConfirmedFile() throws Exception {
		File[] files = twoFiles();
		File link = new File("/storage/sdcard1/link");
		// A hard link shares the file's data and sits outside the listed folder. After the erase
		// the link must still read as 12 zero bytes, the length of "first secret". This shows the
		// bytes were overwritten and not just unlinked.
		Files.createLink(link.toPath(), files[0].toPath());
		SecureEraseFragment screen = open(FOLDER.getPath());
		assertEquals(2, screen.getListAdapter().getCount());
		View row = screen.getListAdapter().getView(0, null, screen.getListView());
		assertTrue(((TextView) row.findViewById(R.id.tamanycero)).getText().toString().endsWith("bytes"));

		tap(screen, "first.txt", DialogInterface.BUTTON_POSITIVE);
		assertFalse(files[0].exists());
		assertArrayEquals(new byte[12], Files.readAllBytes(link.toPath()));
		assertEquals("second secret", new String(Files.readAllBytes(files[1].toPath())));
		// Only second.txt is left in the list.
		assertEquals(1, screen.getListAdapter().getCount());
	}

	@Test
	public void cancelErasesNothing() throws Exception {
		File[] files = twoFiles();
		SecureEraseFragment screen = open(FOLDER.getPath());
		tap(screen, "first.txt", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("first secret", new String(Files.readAllBytes(files[0].toPath())));
		assertEquals(2, screen.getListAdapter().getCount());
	}

	@Test
	public void noFolderOrAnEmptyOneShowsTheEmptyText() throws Exception {
		// null leaves no folder saved, while the path names a folder with no files in it.
		for (String folder : new String[] { null, FOLDER.getPath() }) {
			FOLDER.mkdirs();
			SecureEraseFragment screen = open(folder);
			assertEquals(0, screen.getListAdapter().getCount());
			TextView empty = (TextView) screen.getListView().getEmptyView();
			assertEquals(View.VISIBLE, empty.getVisibility());
			assertEquals("No files to erase.", empty.getText().toString());
		}
	}
}
