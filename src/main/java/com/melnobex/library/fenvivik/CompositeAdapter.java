package com.melnobex.library.fenvivik;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeAdapter extends BaseAdapter
{
	class Section
	{
		Adapter adapter;
		String title;
		
		Section(String title, Adapter adapter)
		{
			this.title = title;
			this.adapter = adapter;
		}
	}
	
	protected abstract View getHeaderView(String title, int index, View convertView, ViewGroup parent);
	
	private static int headerViewType;
	
	private List<Section> sections = new ArrayList<Section>();

	public CompositeAdapter()
	{
		// Nothing to do
	}

	public void addSection(String title, Adapter adapter)
	{
		sections.add(new Section(title, adapter));
	}

	@Override
	public int getCount()
	{
		// One header row per section
		int sectionCount = this.sections.size(), itemCount = 0;

		// Plus the items of each adapter
		for (Section section : sections)
			itemCount += section.adapter.getCount();

		// sectionCount + itemCount is what the full count actually is.
		return sectionCount + itemCount;
	}

	@Override
	public Object getItem(int position)
	{
		// All we need to do here is iterate through our sections.
		for (Section section : this.sections)
		{
			// Each section takes one header row plus its adapter's items:
			//
			// _ _ _ _ _ _ _
			// 0: Header
			// 1: Adapter item 1
			// 2: Adapter item 2
			// _ _ _ _ _ _ _
			// 3: Another header
			// 4: Adapter item 1
			// 5: Adapter item 2
			// _ _ _ _ _ _ _
			int itemCount = section.adapter.getCount() + 1;

			// if we're in the first position, then we want the item to be
			// the header.
			if (position == 0)
				return section;

			// Inside this section: skip the header row
			else if (position < itemCount)
				return section.adapter.getItem(position - 1);

			// Otherwise move on to the next section
			else
				position -= itemCount;
		}

		// Position is out of range
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Item view types start right after the header view type
		int headerTypeIncrement = headerViewType + 1;

		// and are shifted by the view types of all previous sections
		for (Section section : sections)
		{
			// Does our position rapresent the header?
			if (position == 0)
				return headerViewType;
			// Inside this section
			else if (position < section.adapter.getCount() + 1)
				return headerTypeIncrement + section.adapter.getItemViewType(position - 1);

			// Move on to the next section
			position -= section.adapter.getCount() + 1;
			headerTypeIncrement += section.adapter.getViewTypeCount();
		}

		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Solve the problem the same way as we did in getItem(int)
		int sectionnum = 0;
		for (Section section : sections)
		{
			// Header row plus the items of this section
			int itemCount = section.adapter.getCount() + 1;

			if (position == 0)
				return getHeaderView(section.title, sectionnum, convertView, parent);
			else if (position < itemCount)
				return section.adapter.getView(position - 1, convertView, parent);

			// Move on to the next section
			position -= itemCount;
			sectionnum++;
		}

		return null;
	}

	@Override
	public int getViewTypeCount()
	{
		// One type for the headers
		int total = 1;

		// Plus the view types of each adapter
		for (Section section : sections)
			total += section.adapter.getViewTypeCount();

		return total;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Headers are not selectable
		return (getItemViewType(position) != headerViewType);
	}
}
