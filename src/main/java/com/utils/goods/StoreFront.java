/*
 * Activity that lists the catalogue from ItemManager, with a buy button for each item, and shows
 * the coin balance from CoinManager. Buying an item spends its price, marks it in GoodsStore and
 * redraws the list so that its button shows the owned state. Coins are bought through the billing
 * client's flow, whose answer arrives in onPurchasesUpdated; that method awards the pack's coins
 * and refreshes the balance. Either kind of purchase sets RESULT_OK.
 */
package com.utils.goods;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.melnobex.truthordarepg.R;
import com.utils.utils.AppUtils;

/**
 * The store: the coin balance and the goods of the catalogue, bought with coins. Coins are bought
 * with money through the billing service. The result is RESULT_OK when something was bought.
 * Extras: PARAM_CUSTOM_TITLE (the title), PARAM_FAIL_SILENTLY (a failed payment is only logged),
 * PARAM_IS_FREE_COINS_ONLY (no coins for money).
 */
public class StoreFront extends Activity implements BillingClient.PurchasesUpdatedListener {

	public static final String PARAM_CUSTOM_TITLE = "com.utils.goods.StoreFront.PARAM_CUSTOM_TITLE";
	public static final String PARAM_FAIL_SILENTLY = "com.utils.goods.StoreFront.PARAM_FAIL_SILENTLY";
	public static final String PARAM_IS_FREE_COINS_ONLY = "com.utils.goods.StoreFront.PARAM_IS_FREE_COINS_ONLY";

	private static final String LOGTAG = "utils.goods";

	private TextView coinsView;
	private ArrayAdapter<ItemManager.Item> adapter;
	private BillingClient billingClient;
	private boolean failSilently;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storefront);
		// The default answer is canceled, so closing the screen without buying reports
		// RESULT_CANCELED; each successful purchase overrides it with RESULT_OK.
		setResult(RESULT_CANCELED);

		String title = getIntent().getStringExtra(PARAM_CUSTOM_TITLE);
		if (title != null)
			((TextView) findViewById(R.id.txtStoreTitle)).setText(title);
		failSilently = getIntent().getBooleanExtra(PARAM_FAIL_SILENTLY, false);
		coinsView = (TextView) findViewById(R.id.txtStoreCoins);
		// This activity is the purchases listener, so the outcome of launchBillingFlow comes back
		// through onPurchasesUpdated.
		billingClient = new BillingClient(this, this);

		Button buyCoins = (Button) findViewById(R.id.btnStoreBuyCoins);
		if (getIntent().getBooleanExtra(PARAM_IS_FREE_COINS_ONLY, false)) {
			buyCoins.setVisibility(View.GONE);
		} else {
			// The button label shows the number of coins in one pack, the same coinPackCoins value
			// that onPurchasesUpdated awards.
			buyCoins.setText(getString(R.string.storeBuyCoins, getResources().getInteger(R.integer.coinPackCoins)));
			buyCoins.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					billingClient.launchBillingFlow(StoreFront.this, getString(R.string.coinPackId));
				}
			});
		}
		findViewById(R.id.btnStoreClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new ArrayAdapter<ItemManager.Item>(this, R.layout.storefront_item, ItemManager.getInstance().getItems()) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = LayoutInflater.from(getContext()).inflate(R.layout.storefront_item, parent, false);
				final ItemManager.Item item = getItem(position);
				// Ownership is read again from GoodsStore on every bind, so after
				// notifyDataSetChanged a bought item shows storeOwned and its button is disabled.
				boolean owned = GoodsStore.instance.isPurchased(item.id);
				((TextView) view.findViewById(R.id.txtStoreItemName)).setText(item.name);
				((TextView) view.findViewById(R.id.txtStoreItemPrice)).setText(getString(R.string.storePrice, item.price));
				Button buy = (Button) view.findViewById(R.id.btnStoreItemBuy);
				buy.setText(owned ? R.string.storeOwned : R.string.storeBuy);
				buy.setEnabled(!owned);
				// The listener is set on every bind because a recycled row would otherwise still
				// buy the item it showed before.
				buy.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						buyWithCoins(item);
					}
				});
				return view;
			}
		};
		((ListView) findViewById(R.id.lstStoreItems)).setAdapter(adapter);
		showCoins();
	}

	private void showCoins() {
		coinsView.setText(getString(R.string.storeCoins, CoinManager.getInstance().getCoins()));
	}

	void buyWithCoins(ItemManager.Item item) {
		// The balance is read before spending so that the shortfall can be shown: for a price of
		// 50 and a balance of 30, the message gets 20.
		int coins = CoinManager.getInstance().getCoins();
		if (!CoinManager.getInstance().spend(item.price)) {
			Toast.makeText(this, getString(R.string.storeNotEnoughCoins, item.price - coins), Toast.LENGTH_LONG).show();
			return;
		}
		// The item is marked only after spend has accepted the price; a false answer from spend
		// leaves both the coins and the goods unchanged.
		GoodsStore.instance.markPurchased(item.id);
		AppUtils.helper.log(LOGTAG, "Bought " + item.id + " for " + item.price + " coins");
		Toast.makeText(this, getString(R.string.storeBought, item.name), Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		showCoins();
		// Redraws the rows so that the bought item's button turns to the owned state.
		adapter.notifyDataSetChanged();
	}

	/** The billing service's answer to a purchase of coins */
	@Override
	public void onPurchasesUpdated(int responseCode, String productId) {
		// Only an OK answer for the coin pack's product id pays coins; any other product id or
		// response code takes the else branch.
		if (responseCode == BillingClient.OK && productId.equals(getString(R.string.coinPackId))) {
			final int amount = getResources().getInteger(R.integer.coinPackCoins);
			// A successful award is confirmed with a toast showing the awarded amount, while an
			// error is only logged.
			CoinManager.getInstance().award(amount, new CoinManager.AwardCallback() {
				public void onSuccess(int awarded) {
					Toast.makeText(StoreFront.this, getString(R.string.storeCoinsReceived, awarded), Toast.LENGTH_LONG).show();
				}

				public void onError(String message) {
					AppUtils.helper.logError(LOGTAG, message);
				}
			});
			setResult(RESULT_OK);
			showCoins();
		} else {
			AppUtils.helper.log(LOGTAG, "Payment for " + productId + " not completed: " + responseCode);
			// failSilently suppresses only the toast; the log line above is written in either
			// case.
			if (!failSilently)
				Toast.makeText(this, R.string.storePaymentFailed, Toast.LENGTH_LONG).show();
		}
	}
}
