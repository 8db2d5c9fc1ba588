/*
 * Checks the device picker built from the card images. Each row shows the mount folder, the file
 * system in capitals and the recommended text. Choosing a source and a target saves each one's
 * device image, folder and lower-case file system type to preferences, and enables Next. With no
 * card, both spinners are empty and Next stays disabled.
 */
package com.obradex.hexamobrecoverylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class DevicePickerTest extends AppTest {

	/**
	 * Joins a row's folder, device and recommended texts with spaces, the form the assertions
	 * compare against.
	 */
	static String row(View row) {
		return ((TextView) row.findViewById(R.id.folder)).getText() + " " + ((TextView) row.findViewById(R.id.device)).getText()
				+ " " + ((TextView) row.findViewById(R.id.directorirecomanat)).getText();
	}

	@Test
	public void listsCardsWithTheirFileSystems() throws Exception {
		fatCard("sdcard1", new Object[] { "DCIM/notes.txt", "hello".getBytes() });
		ext4Card("sdcard2");
		// An f2fs card: its superblock magic is all blkid needs
		sh("truncate -s 4M /data/local/cards/sdcard3.img && printf '\\x10\\x20\\xf5\\xf2' | dd of=/data/local/cards/sdcard3.img bs=1 seek=1024 conv=notrunc && mkdir -p /storage/sdcard3");
		// Three cards, listed in both spinners in the order sdcard1, sdcard2, sdcard3.
		start();
		click(R.id.SelectiveButton);
		DeviceSelectFragment picker = screen("SeleccionaSpinnersSelective");
		assertEquals("/storage/sdcard1 (VFAT) recommended", row(picker.sourceAdapter.getDropDownView(0, null, DeviceSelectFragment.sourceSpinner)));
		assertEquals("/storage/sdcard2 (EXT4) recommended", row(picker.targetAdapter.getDropDownView(1, null, DeviceSelectFragment.targetSpinner)));
		assertEquals("/storage/sdcard3 (EXT4) recommended", row(picker.targetAdapter.getDropDownView(2, null, DeviceSelectFragment.targetSpinner)));
		assertEquals(3, DeviceSelectFragment.sourceSpinner.getCount());
		assertEquals(3, DeviceSelectFragment.targetSpinner.getCount());

		// Source row 1 is sdcard2 and target row 0 is sdcard1, as the saved preferences below
		// show.
		pick(1, 0);
		// The open lists draw the rows not chosen too
		picker.sourceAdapter.getDropDownView(0, null, DeviceSelectFragment.sourceSpinner);
		picker.targetAdapter.getDropDownView(1, null, DeviceSelectFragment.targetSpinner);
		assertTrue(DeviceSelectFragment.nextButton.isEnabled());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("/data/local/cards/sdcard2.img", preferences.getString("sourcedevice", null));
		assertEquals("/storage/sdcard2", preferences.getString("sourcefolder", null));
		assertEquals("ext4", preferences.getString("sourcefilesystemtype", null));
		assertEquals("/data/local/cards/sdcard1.img", preferences.getString("targetdevice", null));
		assertEquals("/storage/sdcard1", preferences.getString("targetfolder", null));
		assertEquals("vfat", preferences.getString("targetfilesystemtype", null));

		// The same card may be both source and target, and Next then opens the selective recovery
		// screen.
		pick(0, 0);
		click(R.id.SeleccionaSpinnersNextButton);
		assertNotNull(screen("SelectiveRecovery"));
	}

	@Test
	public void noCardLeavesNextDisabled() {
		start();
		click(R.id.SelectiveButton);
		assertEquals(0, DeviceSelectFragment.sourceSpinner.getCount());
		assertEquals(0, DeviceSelectFragment.targetSpinner.getCount());
		assertFalse(DeviceSelectFragment.nextButton.isEnabled());
	}
}
