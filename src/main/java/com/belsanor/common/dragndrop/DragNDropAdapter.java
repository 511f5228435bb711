/*
 * Holds its own list of the given items and serves them to a list view, leaving row views to
 * subclasses. The drop and remove callbacks and the add, clear and remove methods change that list
 * and then call notifyDataSetChanged so the attached view redraws.
 */
package com.belsanor.common.dragndrop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

abstract public class DragNDropAdapter<T> extends BaseAdapter implements RemoveListener, DropListener {
	private ArrayList<T> mContent = new ArrayList<T>();

	public DragNDropAdapter(Context context, List<T> content) {
		init(context, content);
	}

	private void init(Context context, List<T> content) {
		mContent.addAll(content);
	}

	@Override
	public int getCount() {
		return mContent.size();
	}

	@Override
	public T getItem(int position) {
		return mContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an item's id changes whenever items before it move or are
		// removed.
		return position;
	}

	public abstract View getView(int position, View convertView, ViewGroup parent);

	public void onRemove(int which) {
		// Out-of-range indices are ignored, not thrown.
		if (which < 0 || which >= mContent.size())
			return;
		mContent.remove(which);
		notifyDataSetChanged();
	}

	/**
	 * The item is taken out first, so 'to' indexes the shortened list: moving 0 to 2 in [A,B,C]
	 * gives [B,C] then [B,C,A]. Indices outside the list throw IndexOutOfBoundsException, unlike
	 * onRemove.
	 */
	public void onDrop(int from, int to) {
		T temp = mContent.get(from);
		mContent.remove(from);
		mContent.add(to, temp);

		notifyDataSetChanged();
	}

	public void clear() {
		mContent.clear();
		notifyDataSetChanged();
	}

	public void add(T obj) {
		mContent.add(obj);
		notifyDataSetChanged();
	}

	public void remove(int position) {
		if (position < 0 || position >= mContent.size()) {
			return;
		}
		mContent.remove(position);
		notifyDataSetChanged();
	}

	public void removeAll() {
		mContent.clear();
		notifyDataSetChanged();
	}
}
