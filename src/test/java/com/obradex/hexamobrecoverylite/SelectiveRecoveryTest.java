/*
 * Drives selective recovery on a FAT card from which a JPEG and a 40 KiB file were deleted and a
 * text file kept. It checks that the list shows the two deleted files and sorts by type, name and
 * size. It also checks that the checkboxes and the store stay in step, and that the selected files
 * are copied to a new recovered folder on the card before secure erase opens. Cursors of replaced
 * or destroyed lists are checked to be closed.
 */
package com.obradex.hexamobrecoverylite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SelectiveRecoveryTest extends AppTest {
	/**
	 * Paths as the list shows the deleted entries, with the first letter of each name replaced by
	 * '_'.
	 */
	static final String PHOTO = "DCIM/_MG_0001.JPG", BIG = "DCIM/_ig.bin";
	byte[] photo, big = new byte[40960];

	void openSelective() throws Exception {
		photo = jpeg();
		Arrays.fill(big, (byte) 'b');
		fatCard("sdcard1", new Object[] { "DCIM/IMG_0001.JPG", photo, "DCIM/notes.txt", "notes".getBytes(), "DCIM/big.bin", big },
				"DCIM/IMG_0001.JPG", "DCIM/big.bin");
		start();
		click(R.id.SelectiveButton);
		pick(0, 0);
		click(R.id.SeleccionaSpinnersNextButton);
		// The search runs in the background, so the test waits until the list holds both deleted
		// files. notes.txt was not deleted and never appears.
		waitFor("the deleted files", () -> names().size() == 2);
	}

	static Cursor cursor() {
		// The cursor behind the adapter now shown, kept so a test can check it is closed once the
		// list is replaced.
		return ((RecoverableAdapter) SelectiveRecoveryFragment.listView.getAdapter()).cursor;
	}

	static List<String> names() {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = SelectiveRecoveryFragment.listView.getAdapter();
		// A null adapter, before any results, gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add(((RecoverableFile) adapter.getItem(i)).getPath());
		return names;
	}

	void sortBy(int button, String... order) throws Exception {
		click(button);
		// Waits up to 60 s for the list to show exactly this order.
		waitFor(Arrays.toString(order), () -> names().equals(Arrays.asList(order)));
	}

	@Test
	public void listsTheDeletedFiles() throws Exception {
		openSelective();
		assertTrue(names().containsAll(Arrays.asList(PHOTO, BIG)));
		assertEquals("2", ((TextView) activity.findViewById(R.id.textnumdarxiustrobats)).getText().toString());

		waitFor("the end of the search", () -> !SelectiveRecoveryFragment.assetCopyThread.isAlive());
		Cursor cursor = cursor();
		// Destroying the activity must close the cursor of the list it showed.
		controller.pause().stop().destroy();
		assertTrue(cursor.isClosed());
	}

	@Test
	public void sortsByTypeNameAndSize() throws Exception {
		openSelective();
		// The first order after the search is by type, with big.bin before the JPEG.
		waitFor("type order", () -> names().equals(Arrays.asList(BIG, PHOTO)));
		Cursor cursor = cursor();
		// The type button puts the JPEG first and closes the cursor of the list it replaces.
		sortBy(R.id.BotoTipuscero, PHOTO, BIG);
		assertTrue(cursor.isClosed());
		// The second press of the name or size button reverses the order the first press gave.
		sortBy(R.id.BotoNomcero, PHOTO, BIG);
		sortBy(R.id.BotoNomcero, BIG, PHOTO);
		sortBy(R.id.BotoTamanycero, PHOTO, BIG);
		sortBy(R.id.BotoTamanycero, BIG, PHOTO);
	}

	@Test
	public void checksAllAndOneRow() throws Exception {
		openSelective();
		RecoverableStore store = SelectiveRecoveryFragment.recoveryStore;
		click(R.id.checkallcero);
		// Check-all writes to the store, so the count is waited for; a second press clears every
		// row.
		waitFor("all selected", () -> store.countSelected() == 2);
		click(R.id.checkallcero);
		waitFor("none selected", () -> store.countSelected() == 0);
		// Fresh row views are built until the cleared state reaches the adapter.
		waitFor("the list unchecked", () -> !((CheckBox) SelectiveRecoveryFragment.listView.getAdapter().getView(1, null, SelectiveRecoveryFragment.listView).findViewById(R.id.checkcero)).isChecked());

		CheckBox box = (CheckBox) SelectiveRecoveryFragment.listView.getAdapter().getView(1, null, SelectiveRecoveryFragment.listView).findViewById(R.id.checkcero);
		assertEquals(false, box.isChecked());
		// A single click goes through RecoverableListAdapter's listener, which writes the store at
		// once, so no wait is needed.
		box.performClick();
		assertEquals(1, store.countSelected());
		RecoverableFile row = (RecoverableFile) SelectiveRecoveryFragment.listView.getAdapter().getItem(1);
		// The stored row with this item's _id now has selected set to 1.
		assertEquals(1, store.queryRecoverables("_id = " + row.getId(), null).get(0).getSelected());
		box.performClick();
		assertEquals(0, store.countSelected());
	}

	@Test
	public void recoversTheSelectedFiles() throws Exception {
		openSelective();
		click(R.id.RecoveryFilesButton);
		// With nothing selected, the recover button only shows this message.
		assertEquals(activity.getString(R.string.Nohiharesseleccionat), message(dialog()));

		click(R.id.checkallcero);
		waitFor("all selected", () -> SelectiveRecoveryFragment.recoveryStore.countSelected() == 2);
		click(R.id.RecoveryFilesButton);
		waitFor("the secure erase screen", () -> screen("BorratSegur") != null);

		// After the copy, the test expects a dialog that starts with the item count.
		assertTrue(message(dialog()).startsWith("2 items"));
		File folder = new File(SelectiveRecoveryFragment.recoveredDir);
		assertEquals("/storage/sdcard1/hexamobrecoverylite", folder.getParent());
		assertTrue(folder.getName().startsWith("recovered-"));
		// The files land in a recovered-* folder under hexamobrecoverylite on the card. They are
		// named without their DCIM folder and match the deleted bytes exactly.
		assertArrayEquals(photo, Files.readAllBytes(new File(folder, "_MG_0001.JPG").toPath()));
		assertArrayEquals(big, Files.readAllBytes(new File(folder, "_ig.bin").toPath()));
		assertEquals(2, SelectiveRecoveryFragment.recoveryStore.queryRecovered(null, null).size());
		// Secure erase then lists that folder's two files.
		assertEquals(2, ((SecureEraseFragment) screen("BorratSegur")).getListAdapter().getCount());
	}

	@Test
	public void ext4CardCloseReturnsHome() throws Exception {
		// Answering No to the ext4 offer goes back to Home.
		answerExt4Dialog(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(screen("Inicio"));
	}
}
