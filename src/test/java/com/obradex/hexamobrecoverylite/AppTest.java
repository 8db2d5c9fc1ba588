/*
 * Base for the Robolectric tests of the app. Before each test it wipes the card images and their
 * /storage folders, and puts the static state of billing, ads and the recovery screens back to its
 * start values. Its helpers start Llistat, drive its views and dialogs, wait on background work,
 * and build real FAT and ext4 card images with shell tools. Each helper that touches the UI idles
 * the main looper afterwards, so posted work has run before the test checks anything.
 */
package com.obradex.hexamobrecoverylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Billing;
import standin.Interstitial;

/**
 * Starts the app from Llistat on a device with the card images each test makes under
 * /data/local/cards (the mount stand-in lists them at /storage/NAME).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	ActivityController<Llistat> controller;
	Llistat activity;

	@Before
	public void resetDevice() throws Exception {
		// Each test builds its own cards, so any image or mount folder left by an earlier test is
		// removed first.
		sh("rm -rf /data/local/cards /storage/sdcard1 /storage/sdcard2; mkdir -p /data/local/cards");
		Billing.setPaid(false);
		Billing.purchaseFlows = 0;
		Interstitial.shown = 0;
		// These are static fields, so starting a new activity does not reset them. Without this, a
		// test would see counters, threads and sort orders left by the one before.
		HomeFragment.interstitialCounter = 1;
		TotalRecovery.searchThread = null;
		TotalRecovery.fileWatcher = null;
		TotalRecovery.currentSortOrder = null;
		SelectiveRecoveryFragment.currentSortOrder = null;
		SelectiveRecoveryFragment.allChecked = false;
		// Clears the shown dialogs, so dialog() returns only one shown in this test.
		ShadowAlertDialog.reset();
	}

	Llistat start() {
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(Llistat.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms for up to 60 s. Each round idles the main looper, so results that
		// background threads post to it get applied. On timeout it fails, naming what it waited
		// for.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Fragment> T screen(String tag) {
		return (T) activity.getFragmentManager().findFragmentByTag(tag);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Picks the source and target rows in the device picker. */
	static void pick(int source, int target) {
		// The spinners are static fields of DeviceSelectFragment, and idling lets their selection
		// listeners run.
		DeviceSelectFragment.sourceSpinner.setSelection(source);
		DeviceSelectFragment.targetSpinner.setSelection(target);
		idle();
	}

	/** Home > Selective recovery > Next with an ext4 card, then answers the dialog that offers total recovery. */
	void answerExt4Dialog(int answer) throws Exception {
		// sdcard2 is then the only card, so the spinners' first rows are selected when Next is
		// pressed.
		ext4Card("sdcard2");
		start();
		click(R.id.SelectiveButton);
		click(R.id.SeleccionaSpinnersNextButton);
		assertTrue(message(dialog()).startsWith("ext4 file system"));
		dialog().getButton(answer).performClick();
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static void sh(String command) throws Exception {
		// bash runs the command with the sbin folders on PATH for the mkfs tools, and with
		// MTOOLS_SKIP_CHECK set for the mtools commands. stderr is merged into the output, which
		// is read to the end before waiting and shown if the exit code is not 0.
		Process process = new ProcessBuilder("bash", "-c", "PATH=$PATH:/usr/sbin:/sbin; export MTOOLS_SKIP_CHECK=1; " + command)
				.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(command + ": " + output, 0, process.waitFor());
	}

	/** A real JPEG of noise, a few tens of KiB. */
	static byte[] jpeg() throws Exception {
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		// A fixed seed gives the same image bytes on every run, and noise keeps the JPEG from
		// compressing small.
		Random random = new Random(7);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 160; x++) image.setRGB(x, y, random.nextInt());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** A FAT card /data/local/cards/NAME.img holding the files (path, bytes, ...), of which the deleted ones were then deleted. */
	static void fatCard(String name, Object[] files, String... deleted) throws Exception {
		String image = "/data/local/cards/" + name + ".img";
		// mkfs.vfat -C makes an image of 8192 blocks of 1 KiB (8 MiB), and mmd adds a DCIM folder
		// to it.
		sh("mkfs.vfat -C " + image + " 8192 && mmd -i " + image + " ::DCIM");
		// files alternates path and bytes, so i steps by two; { "DCIM/a.txt", bytes } copies one
		// file.
		for (int i = 0; i < files.length; i += 2) {
			File local = File.createTempFile("card", null);
			Files.write(local.toPath(), (byte[]) files[i + 1]);
			sh("mcopy -i " + image + " " + local + " ::" + files[i]);
			local.delete();
		}
		// Deleting after copying leaves entries marked deleted in the image, which the recovery
		// screens then look for.
		for (String path : deleted) sh("mdel -i " + image + " ::" + path);
		sh("mkdir -p /storage/" + name);
	}

	static void ext4Card(String name) throws Exception {
		// truncate makes a 4 MiB file, and -F lets mkfs.ext4 format a plain file rather than a
		// device.
		sh("truncate -s 4M /data/local/cards/" + name + ".img && mkfs.ext4 -q -F /data/local/cards/" + name + ".img && mkdir -p /storage/" + name);
	}
}
