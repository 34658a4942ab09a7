package com.alvofen.notify.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of customappdue as TextViews, chosen ones marked "-> " as pairedbt marks saved devices.
 * Choosing a row stores its package in "newpref", which SMS checks; choosing it again removes it.
 */
public class MyAdapter extends ArrayAdapter<RowData> {

	public MyAdapter(Context context, ArrayList<RowData> rows) {
		super(context, android.R.layout.simple_list_item_1, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		final RowData data = getItem(position);
		row.setText((data.isSelected() ? "-> " : "") + data.getTitle());
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = getContext().getSharedPreferences("newpref", Context.MODE_PRIVATE).edit();
				if (data.isSelected()) {
					editor.remove(data.getSubtitle());
				} else {
					editor.putString(data.getSubtitle(), data.getTitle());
				}
				editor.apply();
				data.setSelected(!data.isSelected());
				notifyDataSetChanged();
			}
		});
		return row;
	}
}
