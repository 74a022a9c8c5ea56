/*
 * Bridges a greenDAO LazyList to an Android list widget. Counts and items come straight from the
 * list. getView reuses a recycled row or asks the subclass for a new one through newView, then
 * always calls bindView to fill it.
 */
package com.avos.mixbit.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.greenrobot.dao.query.LazyList;

/**
 * Rows come from a greenDAO LazyList, which loads each entity on first access.
 */
public abstract class LazyListAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected LazyList<T> mLazyList;

	public LazyListAdapter(Context context, LazyList<T> lazyList) {
		mContext = context;
		mLazyList = lazyList;
	}

	@Override
	public int getCount() {
		return mLazyList.size();
	}

	@Override
	public T getItem(int position) {
		return mLazyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot and not the entity when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = getItem(position);
		View view = convertView != null ? convertView : newView(mContext, item, parent);
		bindView(view, mContext, item);
		return view;
	}

	public abstract View newView(Context context, T item, ViewGroup parent);

	public abstract void bindView(View view, Context context, T item);
}
