/*
 * Adds a selection checkbox to each row that RecoverableAdapter builds for the selective recovery
 * list. Ticking or clearing it keeps the row's item status and the store row with the same inode
 * in step.
 */
package com.obradex.hexamobrecoverylite;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.List;

/**
 * The selective list's row: RecoverableAdapter's row plus a checkbox that shows the row's selected
 * flag and writes it to TableRecoverables.
 */
public class RecoverableListAdapter extends RecoverableAdapter {

	public RecoverableListAdapter(Context context, int textViewResourceId,
		List<RecoverableFile> objects, Cursor cursor) {
		super(context, textViewResourceId, objects, cursor);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The item comes from RecoverableAdapter's static recoveredItems, indexed by the row
		// position.
		final FileItem item = recoveredItems.get(position);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkcero);
		checkBox.setVisibility(View.VISIBLE);
		// Status 1 means selected, and any other value shows the box unticked.
		checkBox.setChecked(item.status == 1);
		// A new listener replaces the one a reused row carried, so each click writes to the item
		// now shown. performClick has already toggled the box when this runs, so isChecked is the
		// new state.
		checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				item.setStatus(checkBox.isChecked() ? 1 : 0);
				SelectiveRecoveryFragment.recoveryStore.updateSelected(item.getInode(), item.status);
			}
		});
		return view;
	}
}
