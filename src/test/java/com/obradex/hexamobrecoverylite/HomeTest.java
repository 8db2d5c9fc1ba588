/*
 * Checks what the app shows after start: the Home fragment in content_frame with its three buttons
 * and subtitle, and the data folder Llistat creates. It also checks that the interstitial shows on
 * every second counted action unless ads were bought. Finally it checks the screen and event sent
 * to the tracker.
 */
package com.obradex.hexamobrecoverylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.Button;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import standin.Interstitial;

public class HomeTest extends AppTest {

	@Test
	public void startShowsHome() {
		start();
		assertEquals("Home", activity.getActionBar().getSubtitle());
		HomeFragment home = screen("Inicio");
		assertEquals(R.id.content_frame, home.getId());
		assertEquals("Total recovery", ((Button) activity.findViewById(R.id.TotalRecoveryButton)).getText().toString());
		assertEquals("Selective recovery", ((Button) activity.findViewById(R.id.SelectiveButton)).getText().toString());
		assertEquals("Secure delete", ((Button) activity.findViewById(R.id.BorratSegurButton)).getText().toString());
		assertEquals("/data/data/com.obradex.hexamobrecoverylite", Llistat.dataDirPath);
		assertTrue(new File(Llistat.dataDirPath + "/app_/.../").isDirectory());
	}

	@Test
	public void interstitialOnEverySecondAction() {
		start();
		int[] shownAfter = new int[4];
		// resetDevice sets the counter to 1, so the ad shows on the second and fourth calls,
		// giving [0, 1, 1, 2].
		for (int i = 0; i < 4; i++) {
			HomeFragment.updateInterstitialCounter();
			shownAfter[i] = Interstitial.shown;
		}
		assertEquals("[0, 1, 1, 2]", java.util.Arrays.toString(shownAfter));

		// With this flag set, four more calls show no ad and the count stays at 2.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("removeAdsPurchse", true).commit();
		for (int i = 0; i < 4; i++) HomeFragment.updateInterstitialCounter();
		assertEquals(2, Interstitial.shown);
	}

	@Test
	public void tracksHomeScreen() {
		// The tracker is static, so earlier entries are cleared before start.
		Llistat.tracker.screens.clear();
		Llistat.tracker.events.clear();
		start();
		assertTrue(Llistat.tracker.screens.contains("Inicio"));
		Map<String, String> event = Llistat.tracker.events.get(0);
		assertEquals("Inicio", event.get("category"));
		assertEquals("entra en Inicio", event.get("action"));
	}
}
