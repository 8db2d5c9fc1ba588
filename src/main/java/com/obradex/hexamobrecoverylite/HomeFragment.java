/*
 * Shows the home screen, three buttons under an auto-flipping banner, and routes each tap to the
 * next fragment or to a purchase. Each tap first stores the chosen action under the preference key
 * accio, then replaces the fragment in content_frame. Total recovery goes ahead only when the
 * totalrecoverypurchase flag is set; otherwise it calls into the hosting Llistat activity. The
 * static context and activity fields are filled in onCreateView and onStart, and the static
 * updateInterstitialCounter depends on context being set by then. Two broadcast receivers, live
 * from onStart to onStop, hand off to handlers that swap the top icon of the total recovery
 * button.
 */
package com.obradex.hexamobrecoverylite;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ViewFlipper;

public class HomeFragment extends Fragment implements View.OnClickListener {
	public static View rootView;
	/**
	 * Static so the static saveInt and updateInterstitialCounter can reach them; they hold
	 * whatever the last instance to run onCreateView or onStart put there.
	 */
	static Context context;
	static Llistat activity;
	public static String TAG = "FRAGMENTONE";
	Button totalRecoveryButton, selectiveButton, secureDeleteButton;
	
	Fragment fragment = null;
	SharedPreferences preferences = null;
	FragmentTransaction transaction = null;

	ViewFlipper flipper = null;

	/**
	 * Uses the static context and writes synchronously through commit, so it needs an instance to
	 * have set context first.
	 */
	private static void saveInt(String cadena, int valor) {
		SharedPreferences preferences = 
		PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(cadena, valor);
		editor.commit();
	}
	
	/**
	 * Refreshes the static context from the hosting activity before writing, then commits
	 * synchronously.
	 */
	private void saveString(String cadena, String valor) {
		context = getActivity();
		SharedPreferences preferences = 
		PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(cadena, valor);
		editor.commit();
	}

	// Shows an interstitial on every second call unless ads were removed
	public static void updateInterstitialCounter() {
		SharedPreferences preferences = 
		PreferenceManager.getDefaultSharedPreferences(context);
		// The stored value wins, and the static value is only the default when nothing is stored
		// yet. Example: a stored 3 is odd, so nothing shows and 4 is saved; the next call reads 4,
		// shows the interstitial and saves 5.
		interstitialCounter = preferences.getInt("icontadorinter ", interstitialCounter);
		
		if ((interstitialCounter % 2 == 0) && (interstitialCounter != 0)) { 
			boolean removeAds = preferences.getBoolean("removeAdsPurchse", false);
			if (removeAds == false) {
				// activity is set in onStart, so before that no interstitial is requested even on
				// an even count.
				if (activity != null) {
					Llistat.showInterstitial();
				}
			}
		}
		interstitialCounter += 1;
		saveInt("icontadorinter ", interstitialCounter);
	}

	static int interstitialCounter = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();

		getActivity().getActionBar().setSubtitle(R.string.NavHome);
		rootView = inflater.inflate(R.layout.inicio, container, false);

		flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
		flipper.startFlipping();
		flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));

		// All three buttons share this fragment as listener, and onClick tells them apart by view
		// id.
		totalRecoveryButton = (Button) rootView.findViewById(R.id.TotalRecoveryButton);
		totalRecoveryButton.setOnClickListener(this);
		selectiveButton = (Button) rootView.findViewById(R.id.SelectiveButton);
		selectiveButton.setOnClickListener(this);
		secureDeleteButton = (Button) rootView.findViewById(R.id.BorratSegurButton);
		secureDeleteButton.setOnClickListener(this);

		return rootView;
	}
	
	/**
	 * Any failure, including activity still being null before onStart, is swallowed, so the tap
	 * then does nothing.
	 */
	public void requestPurchase() {
		try {
			activity.buyTotalRecovery();
		} catch (Exception e) {
		}
	}	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		case R.id.TotalRecoveryButton:
			// The action is saved before the purchase check, so accio reads total even when the
			// tap only leads to the purchase request.
			saveString("accio", "total");
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Only a stored true lets the user into device selection; a missing key counts as not
			// purchased.
			if (preferences != null && preferences.getBoolean("totalrecoverypurchase", false)) {
				Llistat.tracker.a("Inicio");
				Llistat.tracker.a(new com.google.android.gms.analytics.f.a()
						.a("Inicio")
						.b("click totalrecoverybutton YA comprado")
						.c("click totalrecoverybutton YA comprado")				
						.a());

				updateInterstitialCounter();
				transaction = getFragmentManager().beginTransaction();
				// Total and selective both open DeviceSelectFragment and differ only in the
				// fragment tag and the saved accio value.
				transaction.replace(R.id.content_frame, new DeviceSelectFragment(), "SeleccionaSpinnersTotal");
				transaction.commit();
			} else {
				Llistat.tracker.a("Inicio");
				Llistat.tracker.a(new com.google.android.gms.analytics.f.a()
						.a("Inicio")
						.b("click totalrecoverybutton --> comprartotalrecovery")
						.c("click totalrecoverybutton --> comprartotalrecovery")				
						.a());

				requestPurchase();
			}
		break;
		case R.id.SelectiveButton:
			saveString("accio", "selective");

			Llistat.tracker.a("Inicio");
			Llistat.tracker.a(new com.google.android.gms.analytics.f.a()
					.a("Inicio")
					.b("click selectiverecoverybutton")
					.c("click selectivelrecoverybutton")				
					.a());

			updateInterstitialCounter();
			transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, new DeviceSelectFragment(), "SeleccionaSpinnersSelective");	 
			transaction.commit();
		break;
		case R.id.BorratSegurButton:
			saveString("accio", "borrat");

			Llistat.tracker.a("Inicio");
			Llistat.tracker.a(new com.google.android.gms.analytics.f.a()
					.a("Inicio")
					.b("click borratsegur")
					.c("click borratsegur")				
					.a());

			updateInterstitialCounter();
			transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, new SecureEraseFragment(), "BorratSegur");	 
			transaction.commit();
		}
	}
	
    /**
     * Each receiver only posts an empty message, so the drawable change runs in the matching
     * handler.
     */
    public BroadcastReceiver totalReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            totalHandler.sendMessage(totalHandler.obtainMessage());
        }
    };

    public BroadcastReceiver carritoReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            carritoHandler.sendMessage(carritoHandler.obtainMessage());
        }
    };

	/**
	 * Both handlers are bound to the looper of the thread that built the fragment, so
	 * handleMessage runs there and may touch the button. The null check covers a message that
	 * arrives before onCreateView has found the button.
	 */
	public Handler totalHandler = new Handler() {
        public void handleMessage(Message msg) {
    		// mutate keeps changes to this drawable from reaching other drawables loaded from the
    		// same resource.
    		Drawable iconenu = context.getResources().getDrawable(R.drawable.boto_totalrecovery_selector);
    		iconenu.mutate();
    		if (totalRecoveryButton != null) {
    			totalRecoveryButton.setCompoundDrawablesWithIntrinsicBounds(null, iconenu, null, null);
    		}    		
        }
    };	
    public Handler carritoHandler = new Handler() {
        public void handleMessage(Message msg) {
    		Drawable iconenu = context.getResources().getDrawable(R.drawable.boto_totalrecovery_carrito_selector);
    		iconenu.mutate();
    		if (totalRecoveryButton != null) {
    			totalRecoveryButton.setCompoundDrawablesWithIntrinsicBounds(null, iconenu, null, null);
    		}    		
        }
    };		

	@Override
	public void onStart()
	{
		super.onStart();	
		context = getActivity();

	    // Registered here and unregistered in onStop, so icon updates arrive only while the
	    // fragment is started.
	    context.registerReceiver(totalReceiver, new IntentFilter("ponericonototalrecovery"));
	    context.registerReceiver(carritoReceiver, new IntentFilter("ponericonototalrecoverycarrito"));

		// The cast throws ClassCastException if the host activity is not a Llistat.
		activity = (Llistat) getActivity();	  

		Llistat.tracker.a("Inicio");
		Llistat.tracker.a(new com.google.android.gms.analytics.f.a()
				.a("Inicio")
				.b("entra en Inicio")
				.c("entra en Inicio")				
				.a());
	}

	@Override
	public void onStop() {
		super.onStop();

		// unregisterReceiver throws for a receiver that is not registered; the catch keeps onStop
		// from failing in that case.
		try {
			context.unregisterReceiver(totalReceiver);
			context.unregisterReceiver(carritoReceiver);
		} catch (Exception e) {
		}

	}

	
}
