package com.utils.goods;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * The goods (challenge packs and other items) and which of them are purchased, kept in
 * preferences. The pack "" holds the built-in and own challenges and is always there; the pack
 * of restricted challenges is never among the goods.
 */
public class GoodsStore {

	public static final String BUILT_IN_PACK = "";
	public static final String VOID_PACK = "com.melnobex.fenvivik.pack_void";

	public static final GoodsStore instance = new GoodsStore();

	private SharedPreferences prefs;

	private GoodsStore() {
	}

	/** Safe to call more than once */
	public static void init(Context context) {
		Context app = context.getApplicationContext();
		instance.prefs = app.getSharedPreferences("Goods", Context.MODE_PRIVATE);
		CoinManager.getInstance().init(app);
	}

	public boolean isPurchased(String goodsId) {
		return prefs.getBoolean(goodsId, false);
	}

	public void markPurchased(String goodsId) {
		if (goodsId == null || VOID_PACK.equals(goodsId))
			return;
		prefs.edit().putBoolean(goodsId, true).commit();
	}

	/** The packs that come with the app */
	public String[] getGoods() {
		return new String[] { BUILT_IN_PACK };
	}

	/** Every purchased id */
	public String[] getPurchasedGoods() {
		ArrayList<String> purchased = new ArrayList<String>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
			if (Boolean.TRUE.equals(entry.getValue()))
				purchased.add(entry.getKey());
		return purchased.toArray(new String[0]);
	}

	/** The packs that come with the app and the purchased ones */
	public String[] getAllGoods() {
		ArrayList<String> all = new ArrayList<String>();
		for (String goodsId : getGoods())
			all.add(goodsId);
		for (String goodsId : getPurchasedGoods())
			if (!all.contains(goodsId))
				all.add(goodsId);
		return all.toArray(new String[0]);
	}

	/** The purchased items of the store's catalogue */
	public String[] getPurchasedItems() {
		ArrayList<String> items = new ArrayList<String>();
		for (ItemManager.Item item : ItemManager.getInstance().getItems())
			if (isPurchased(item.id))
				items.add(item.id);
		return items.toArray(new String[0]);
	}

	/** "(?,?,...)" with count placeholders, for "pack IN ..." */
	public String buildPlaceholders(int count) {
		StringBuilder builder = new StringBuilder("(");
		for (int i = 0; i < count; i++)
			builder.append(i == 0 ? "?" : ",?");
		return builder.append(")").toString();
	}
}
