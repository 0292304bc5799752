/*
 * Merges purchased goods ids between GoodsStore and the user's UserVirtualGoods rows into their
 * union: ids found only remotely are marked purchased locally, and ids found only locally get a
 * new remote row. Nothing is removed on either side. The fetch callback fills remoteGoods and then
 * starts the next step, so the apply and push steps compare that snapshot with the localGoods
 * array read at load time.
 */
package com.melnobex.library.fenvivik.sync;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.utils.goods.GoodsStore;
import com.utils.utils.AppUtils;

import java.util.List;

public class GoodsSync extends ParseSynchronizer {
    protected static ParseSynchronizer instance = null;

    private String[] remoteGoods;
    private String[] localGoods;
    
    private GoodsSync(Context context) {
        super(context);
    }
    
    protected static ParseSynchronizer getInstance(Context context) {
        if (instance == null) {
            instance = new GoodsSync(context);
        }
        return instance;
    }
    
    @Override
    protected void loadLocalData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyGoods] Getting local");
        localGoods = GoodsStore.instance.getPurchasedGoods();
    }

    @Override
    protected void fetchRemoteData(final ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyGoods] Getting remote");
        ParseQuery<ParseObject> query = this.buildUserQuery("UserVirtualGoods", user);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> goods, ParseException e) {
                if (e != null) {
                    // mark the sync as failed
                    state = 7;
                } else {
                    if (!goods.isEmpty()) {
                        remoteGoods = new String[goods.size()];
                        for (int i=0; i < goods.size(); i++) {
                            ParseObject go = goods.get(i);
                            remoteGoods[i] = go.getString("goods_id");
                        }
                    } else {
                        // An empty array rather than null, so apply adds nothing and push uploads
                        // every local id.
                        remoteGoods = new String[0];
                    }
                }
                advanceState();
                runNextStep(user);
            }
        });
    }

    @Override
    protected void applyRemoteData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyGoods] Pulling to local");
        for (String rg : remoteGoods) {
            if (!AppUtils.helper.contains(localGoods, rg)) {
                GoodsStore.instance.markPurchased(rg);
            } 
        }    
    }

    @Override
    protected void pushRemoteData(ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyGoods] Pushing to remote");
        // Compared against localGoods as loaded, so ids just marked purchased by applyRemoteData
        // are not uploaded again; they already have remote rows.
        for (String lg : localGoods) {
            if (!AppUtils.helper.contains(remoteGoods, lg)) {
                ParseObject go = new ParseObject("UserVirtualGoods");
                go.put("goods_id", lg);
                // Each row records the app package name alongside the user relation and pUser
                // pointer.
                go.put("package", context.getPackageName());
                go.getRelation("user").add(user);
                go.put("pUser", user);
                go.saveInBackground();
            }
        }    
    }
    
    @Override
    protected String getDaysMarginKey() {
        return "sync_goods_days_margin";
    }

    @Override
    protected String getTimestampKey() {
        return "sync_goods_timestamp";
    }
}
