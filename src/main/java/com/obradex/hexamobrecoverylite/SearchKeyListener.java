/*
 * Consumes the search key in a dialog by returning true for it, leaving every other key to default
 * handling.
 */
package com.obradex.hexamobrecoverylite;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SearchKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
