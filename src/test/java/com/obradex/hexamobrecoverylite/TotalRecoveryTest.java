/*
 * Drives total recovery on a FAT card from which a JPEG and a text file were deleted. It covers
 * the type dialog that opens first, the search that carves files into a folder, and the list with
 * its thumbnails, opening and sorting. It also covers moving the results to a recovered folder for
 * secure erase, stopping a search, and cancelling back to the picker. openTotal leaves the type
 * dialog showing; tick chooses types, and search presses Start and returns the message of the
 * dialog that replaces it. ThumbnailThread is also run on its own over a folder made for it.
 */
package com.obradex.hexamobrecoverylite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.Billing;
import standin.Interstitial;

public class TotalRecoveryTest extends AppTest {
	byte[] photo;

	/** Home (paid, as the billing stand-in answers on start) > Total recovery > picker > Next, on a card from which a JPEG and a text file were deleted. */
	AlertDialog openTotal(boolean deleteFiles) throws Exception {
		photo = jpeg();
		fatCard("sdcard1", new Object[] { "DCIM/IMG_0001.JPG", photo, "DCIM/notes.txt", "some notes\n".getBytes() },
				deleteFiles ? new String[] { "DCIM/IMG_0001.JPG", "DCIM/notes.txt" } : new String[0]);
		// Paid before start, so Llistat stores the purchase on create and the Total recovery tap
		// opens the picker instead of a purchase flow.
		Billing.setPaid(true);
		start();
		click(R.id.TotalRecoveryButton);
		pick(0, 0);
		click(R.id.SeleccionaSpinnersNextButton);
		assertNotNull(screen("TotalRecovery"));
		// The latest dialog at this point is the file type chooser.
		return dialog();
	}

	void tick(AlertDialog types, int position) {
		// The type rows live in the dialog's ListView, and clicking a row's bcheck box ticks that
		// type.
		ListView list = (ListView) shadowOf(types).getView();
		((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.bcheck)).performClick();
	}

	String search(AlertDialog types) throws Exception {
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The search is over once a dialog other than the type chooser is the latest one.
		waitFor("the end of the search", () -> dialog() != types);
		return message(dialog());
	}

	static List<String> found() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; TotalRecovery.listView.getAdapter() != null && i < TotalRecovery.listView.getAdapter().getCount(); i++)
			names.add(((RecoverableFile) TotalRecovery.listView.getAdapter().getItem(i)).getPath());
		return names;
	}

	static File carvedJpeg() {
		// Gives the first found name ending in ".jpg", in the folder results are carved into, or
		// null when none was found.
		for (String name : found())
			if (name.endsWith(".jpg")) return new File(TotalRecovery.recoverFilePath, name);
		return null;
	}

	@Test
	public void carvesTheDeletedJpeg() throws Exception {
		AlertDialog types = openTotal(true);
		// The type dialog lists principalExtensionArray in order.
		for (int i = 0; i < FileTypeAdapter.principalExtensionArray.length; i++)
			assertEquals(FileTypeAdapter.principalExtensionArray[i], FileTypeAdapter.displayItems.get(i).getName());
		// Only row 0 is ticked, and the test expects the deleted JPEG as the single result.
		tick(types, 0);
		assertEquals("1 items found", search(types));
		assertEquals(1, found().size());
		// The carved file must match the deleted JPEG byte for byte.
		assertArrayEquals(photo, Files.readAllBytes(carvedJpeg().toPath()));
		assertEquals("1", ((TextView) activity.findViewById(R.id.textnumdarxiustrobats)).getText().toString());

		String path = carvedJpeg().getAbsolutePath();
		// Thumbnails are made on ThumbnailThread and cached by absolute path, and the row built
		// afterwards must show that same cached Bitmap object.
		waitFor("the thumbnail", () -> RecoverableAdapter.thumbnailThread.getCachedBitmap(path) != null);
		View row = TotalRecovery.listView.getAdapter().getView(0, null, TotalRecovery.listView);
		Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iconlistcero)).getDrawable()).getBitmap();
		assertSame(RecoverableAdapter.thumbnailThread.getCachedBitmap(path), shown);

		String name = carvedJpeg().getName();
		// The key is used as written, trailing space included; with 4 stored, the test expects
		// this click to show one interstitial.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("icontadorinter ", 4).commit();
		int interstitials = Interstitial.shown;
		click(R.id.Gotorecoveredfolderbuttonselective);
		assertEquals(interstitials + 1, Interstitial.shown);
		assertNotNull(screen("BorratSegur"));
		File recovered = new File(TotalRecovery.recoverFilePath);
		assertTrue(recovered.getName().startsWith("recovered-"));
		// The recovered folder is saved as the secure erase folder. The recup_dir.1 carve folder
		// is gone from destinationDir, and the JPEG sits in the recovered folder under its carved
		// name.
		assertEquals(recovered.getPath(), PreferenceManager.getDefaultSharedPreferences(activity).getString("rutaacarregaraborratsegur", null));
		assertFalse(new File(TotalRecovery.destinationDir, "recup_dir.1").exists());
		assertArrayEquals(photo, Files.readAllBytes(new File(recovered, name).toPath()));
		assertEquals(1, ((SecureEraseFragment) screen("BorratSegur")).getListAdapter().getCount());
	}

	@Test
	public void tapOpensTheFoundFile() throws Exception {
		AlertDialog types = openTotal(true);
		tick(types, 0);
		search(types);
		ListView list = TotalRecovery.listView;
		// The click reaches Llistat.onItemSelected, which builds a view intent for the file in
		// recoverFilePath; MimeTypeMap maps "jpg" to "image/jpeg".
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("image/jpeg", intent.getType());
		assertEquals(carvedJpeg().getAbsolutePath(), intent.getData().getPath());
	}

	@Test
	public void noTypeTickedSearchesEveryType() throws Exception {
		AlertDialog types = openTotal(true);
		// With no type ticked the search still finds the JPEG among other types, so only the end
		// of the count message is fixed.
		assertTrue(search(types).endsWith("items found"));
		assertArrayEquals(photo, Files.readAllBytes(carvedJpeg().toPath()));

		RecoverableAdapter shown = (RecoverableAdapter) TotalRecovery.listView.getAdapter();
		click(R.id.BotoTipuscero);
		// Sorting puts a new adapter in place, and the one shown before must have closed its
		// cursor.
		waitFor("the sorted list", () -> TotalRecovery.listView.getAdapter() != shown);
		assertTrue(shown.cursor.isClosed());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFileThatDoesNotDecodeGetsNoThumbnail() throws Exception {
		File folder = Files.createTempDirectory("recup_dir").toFile();
		Files.write(new File(folder, "f1.jpg").toPath(), jpeg());
		Files.write(new File(folder, "f2.jpg").toPath(), "not a picture".getBytes());
		ThumbnailThread thread = new ThumbnailThread(48, 48, RuntimeEnvironment.getApplication());
		thread.setSource(new ArrayList<String>(Arrays.asList("f1.jpg", "f2.jpg")), folder.getPath(), new Handler());
		// run() is called on the test thread, so the cache is complete when it returns.
		thread.run();
		assertNotNull(thread.getCachedBitmap(folder + "/f1.jpg"));
		// Keys are folder + "/" + name, and the text file does not decode, so it leaves no cache
		// entry.
		assertEquals(null, thread.getCachedBitmap(folder + "/f2.jpg"));
	}

	@Test
	public void nothingDeletedFindsNothing() throws Exception {
		AlertDialog types = openTotal(false);
		tick(types, 0);
		// With nothing deleted, the search ends with the no-files message instead of a count.
		assertEquals(activity.getString(R.string.textenohihaarxiustrobats), search(types));
	}

	@Test
	public void stopAsksThenStops() throws Exception {
		AlertDialog types = openTotal(true);
		tick(types, 0);
		// Starts the search and presses Stop without waiting for it, and Stop first asks to
		// confirm.
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		click(R.id.StopResumeButtonselective);
		assertEquals(activity.getString(R.string.AturarBusqueda), message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After Yes, the button reads Start and stays disabled, and the search thread still has to
		// be waited out.
		assertTrue(TotalRecovery.searchStopped);
		Button stop = (Button) activity.findViewById(R.id.StopResumeButtonselective);
		assertEquals("Start", stop.getText().toString());
		assertFalse(stop.isEnabled());
		waitFor("the tool to end", () -> !TotalRecovery.searchThread.isAlive());
	}

	/** The helper that an earlier run's folder is cleaned with goes when the screen does, though no search ran. */
	@Test
	public void cancelReturnsToThePicker() throws Exception {
		AlertDialog types = openTotal(true);
		// An earlier recovered folder is saved, as if left by a previous run.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("rutaacarregaraborratsegur", "/storage/sdcard1/recovered-1").commit();
		File helper = new File(Llistat.dataDirPath + "/app_/.../.librxmaux-arm7");
		// The helper sits in the app's private tool folder while the type dialog is open.
		assertTrue(helper.exists());
		types.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel goes back to the picker tagged SeleccionaSpinners.
		assertNotNull(screen("SeleccionaSpinners"));
		assertFalse(helper.exists());
	}
}
