/*
 * Loads the store's catalogue from three parallel resource arrays into one shared list and hands
 * out copies of it. Until init has run, getItems returns an empty list.
 */
package com.utils.goods;

import android.content.Context;
import android.content.res.Resources;

import com.melnobex.truthordarepg.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's catalogue: each item (R.array.virtualGoods) with its name and its price in coins.
 */
public class ItemManager {

	public static class Item {
		public final String id;
		public final String name;
		public final int price;

		Item(String id, String name, int price) {
			this.id = id;
			this.name = name;
			this.price = price;
		}
	}

	private static final ItemManager instance = new ItemManager();

	private final List<Item> items = new ArrayList<Item>();

	private ItemManager() {
	}

	public static ItemManager getInstance() {
		return instance;
	}

	public static void init(Context context) {
		Resources res = context.getResources();
		String[] ids = res.getStringArray(R.array.virtualGoods);
		String[] names = res.getStringArray(R.array.virtualGoodsNames);
		int[] prices = res.getIntArray(R.array.virtualGoodsPrices);
		// Clearing first makes a repeated init replace the catalogue rather than append to it, and
		// the lock keeps getItems from copying a half-filled list. Entry i of names and prices
		// belongs to ids[i], so both arrays need at least as many entries as ids.
		synchronized (instance.items) {
			instance.items.clear();
			for (int i = 0; i < ids.length; i++)
				instance.items.add(new Item(ids[i], names[i], prices[i]));
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers may keep or change it without touching the
	 * shared list.
	 */
	public List<Item> getItems() {
		synchronized (items) {
			return new ArrayList<Item>(items);
		}
	}
}
