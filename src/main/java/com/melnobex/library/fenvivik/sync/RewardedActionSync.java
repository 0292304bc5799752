/*
 * Merges the reward keys the user has earned between RewardTracker and UserRewardedActions rows
 * into their union: keys found only remotely are saved locally, keys found only locally get a new
 * remote row, and nothing is removed. Rows are tied to the user by a plain user pointer, both in
 * the fetch query and in the rows pushed.
 */
package com.melnobex.library.fenvivik.sync;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.utils.goods.RewardTracker;
import com.utils.utils.AppUtils;

import java.util.List;

public class RewardedActionSync extends ParseSynchronizer {
    protected static ParseSynchronizer instance = null;

    private String[] remoteRewardedActions;
    private String[] localRewardedActions;
    
    private RewardedActionSync(Context context) {
        super(context);
    }
    
    protected static ParseSynchronizer getInstance(Context context) {
        if (instance == null) {
            instance = new RewardedActionSync(context);
        }
        return instance;
    }
    
    @Override
    protected void loadLocalData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyRewardedActions] Getting local");
        localRewardedActions = RewardTracker.getInstance(context).getRewardKeys();
    }

    @Override
    protected void fetchRemoteData(final ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyRewardedActions] Getting remote");
        ParseQuery<ParseObject> query = new ParseQuery("UserRewardedActions");
        query.whereEqualTo("user", user);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> rewardedActions, ParseException e) {
                if (e != null) {
                    // mark the sync as failed
                    state = 7;
                } else {
                    if (!rewardedActions.isEmpty()) {
                        remoteRewardedActions = new String[rewardedActions.size()];
                        for (int i=0; i < rewardedActions.size(); i++) {
                            ParseObject ra = rewardedActions.get(i);
                            remoteRewardedActions[i] = ra.getString("reward");
                        }
                    } else {
                        // Empty rather than null, so apply adds nothing and push uploads every
                        // local key.
                        remoteRewardedActions = new String[0];
                    }
                }
                advanceState();
                runNextStep(user);
            }
        });
    }

    @Override
    protected void applyRemoteData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyRewardedActions] Pulling to local");
        for (String rra : remoteRewardedActions) {
            if (!AppUtils.helper.contains(localRewardedActions, rra)) {
                RewardTracker.getInstance(context).saveReward(rra);
            } 
        }    
    }

    @Override
    protected void pushRemoteData(ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyRewardedActions] Pushing to remote");
        // Compared against the keys read at load time; keys just saved by applyRemoteData already
        // have remote rows.
        for (String lra : localRewardedActions) {
            if (!AppUtils.helper.contains(remoteRewardedActions, lra)) {
                ParseObject ra = new ParseObject("UserRewardedActions");
                ra.put("reward", lra);
                ra.put("package", context.getPackageName());
                // The user goes in as a pointer only, with no relation or pUser field, which is
                // the field the fetch's whereEqualTo filter reads.
                ra.put("user", user);
                ra.saveInBackground();
            }
        }    
    }

    @Override
    protected String getDaysMarginKey() {
        return "sync_rewardedactions_days_margin";
    }

    @Override
    protected String getTimestampKey() {
        return "sync_rewardedactions_timestamp";
    }
}
