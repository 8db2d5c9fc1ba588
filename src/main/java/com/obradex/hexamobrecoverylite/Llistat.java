package com.obradex.hexamobrecoverylite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.google.android.gms.analytics.Tracker;

import java.io.File;

import standin.Billing;
import standin.Interstitial;

/**
 * Launcher activity: shows the screens in content_frame, Home first, and holds what they share:
 * the tracker, the private data folder, the interstitial and the total recovery purchase.
 */
public class Llistat extends Activity implements TotalRecovery.ListItemCallback {
	public static Tracker tracker = new Tracker();
	public static String dataDirPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.llistat);

		// The screens copy their tools into this folder before anything else creates it.
		dataDirPath = "/data/data/" + getPackageName();
		new File(dataDirPath + "/app_/.../").mkdirs();

		saveTotalRecoveryPurchase(Billing.isPurchased("totalrecovery"));

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.content_frame, new HomeFragment(), "Inicio").commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// HomeFragment has registered its receivers in onStart by now.
		sendTotalRecoveryIcon();
	}

	public static void showInterstitial() {
		Interstitial.show();
	}

	public void buyTotalRecovery() {
		if (Billing.purchase("totalrecovery")) {
			saveTotalRecoveryPurchase(true);
			sendTotalRecoveryIcon();
		}
	}

	private void saveTotalRecoveryPurchase(boolean purchased) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("totalrecoverypurchase", purchased);
		editor.commit();
	}

	private void sendTotalRecoveryIcon() {
		boolean purchased = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("totalrecoverypurchase", false);
		sendBroadcast(new Intent(purchased ? "ponericonototalrecovery" : "ponericonototalrecoverycarrito"));
	}

	// Opens the tapped row of the total recovery list, a file of its recovered folder, in a viewer
	@Override
	public void onItemSelected(int position) {
		RecoverableAdapter.FileItem item = RecoverableAdapter.recoveredItems.get(position);
		File file = new File(TotalRecovery.recoverFilePath, item.getName());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.getExtension().toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}
}
