/*
 * Extends the stock map-backed list adapter so that rows alternate between two background colors.
 * The parent builds and binds each row, then getView paints it with the palette entry at position
 * modulo the palette size, so row 0 gets skyblue, row 1 comment_title_bg and row 2 skyblue again.
 */
package com.midavel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.midavel.android.main.R;

import java.util.List;
import java.util.Map;

public final class AlternatingSimpleAdapter extends SimpleAdapter {
	
	private int[] backgrounds = new int[]{
		R.color.skyblue,
		R.color.comment_title_bg
	};

	public AlternatingSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
	  View view = super.getView(position, convertView, parent);
	  int colorPos = position % backgrounds.length;  
	  view.setBackgroundResource(backgrounds[colorPos]);
	  return view;
	}
}
