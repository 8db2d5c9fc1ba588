/*
 * Checks that total recovery waits for the purchase. While billing is unpaid, a tap starts a
 * purchase flow and stays on Home with the cart icon. Once paid, the flow stores the purchase and
 * swaps the icon, and the next tap opens the total recovery picker. The offer in the ext4 dialog
 * also goes through a purchase flow.
 */
package com.obradex.hexamobrecoverylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;

import standin.Billing;

public class PurchaseTest extends AppTest {

	int totalRecoveryIcon() {
		Button button = (Button) activity.findViewById(R.id.TotalRecoveryButton);
		// Index 1 of the compound drawables is the top one, and its resource id tells which icon
		// is shown.
		return shadowOf(button.getCompoundDrawables()[1].getCurrent()).getCreatedFromResId();
	}

	@Test
	public void totalRecoveryOpensOnlyOncePaid() {
		start();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		click(R.id.TotalRecoveryButton);
		assertEquals(1, Billing.purchaseFlows);
		assertNotNull(screen("Inicio"));
		assertFalse(preferences.getBoolean("totalrecoverypurchase", true));
		assertEquals(R.drawable.boto_totalrecovery_carrito_normal, totalRecoveryIcon());

		Billing.setPaid(true);
		// This tap's flow succeeds, so the flag is saved and the icon broadcast changes the
		// button.
		click(R.id.TotalRecoveryButton);
		assertEquals(2, Billing.purchaseFlows);
		assertTrue(preferences.getBoolean("totalrecoverypurchase", false));
		assertEquals(R.drawable.boto_totalrecovery_normal, totalRecoveryIcon());

		click(R.id.TotalRecoveryButton);
		assertNotNull(screen("SeleccionaSpinnersTotal"));
		assertEquals("total", preferences.getString("accio", null));
	}

	@Test
	public void ext4CardOffersTotalRecoveryBehindPurchase() throws Exception {
		// Billing is unpaid, so accepting the offer only starts a purchase flow and the selective
		// screen stays.
		answerExt4Dialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, Billing.purchaseFlows);
		assertNull(screen("TotalRecovery"));
		assertNotNull(screen("SelectiveRecovery"));
	}
}
