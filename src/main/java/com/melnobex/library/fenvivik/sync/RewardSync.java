/*
 * Keeps one reward counter in step between RewardCounter and the user's UserRewards row, and the
 * larger value wins. The fetch reads numRewards from the first row returned. Pulling raises the
 * local count when the remote one is bigger, and pushing writes the local count when it is bigger.
 * E.g. local 5 and remote 3: pulling does nothing and pushing writes 5. Local 2 and remote 7:
 * pulling sets local to 7 and pushing stops because 7 >= 2.
 */
package com.melnobex.library.fenvivik.sync;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.utils.goods.RewardCounter;
import com.utils.utils.AppUtils;

import java.util.List;

public class RewardSync extends ParseSynchronizer {
    protected static ParseSynchronizer instance = null;

    /**
     * Starts at 0 and is set only when a row is found, so with no remote row any positive local
     * count is pushed.
     */
    protected int remoteRewards;
    protected int localRewards;
    
    private RewardSync(Context context) {
        super(context);
    }
    
    protected static ParseSynchronizer getInstance(Context context) {
        if (instance == null) {
            instance = new RewardSync(context);
        }
        return instance;
    }
    
    @Override
    protected void loadLocalData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyRewards] Getting local");
        localRewards = RewardCounter.getInstance(context).getRewardCount();
    }

    @Override
    protected void fetchRemoteData(final ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyRewards] Getting remote");
        ParseQuery<ParseObject> query = this.buildUserQuery("UserRewards", user);
        query.findInBackground(new FindCallback<ParseObject>() {
          public void done(List<ParseObject> rewardCounts, ParseException e) {
            if (e != null) {
                // mark the sync as failed
                state = 7;
                e.printStackTrace();
            } else {
                if (!rewardCounts.isEmpty()) {
                    // If several rows exist, only the first one counts.
                    ParseObject rc = rewardCounts.get(0);
                    remoteRewards = rc.getInt("numRewards");
                } 
            }
            advanceState();
            runNextStep(user);
          }
        });
    }

    @Override
    protected void applyRemoteData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyRewards] Pulling to local");
        if (localRewards < remoteRewards) {
            RewardCounter.getInstance(context).setRewardCount(remoteRewards);
        }    
    }

    @Override
    protected void pushRemoteData(final ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyRewards] Pushing to remote");
        if (remoteRewards >= localRewards) return;
        
        // The fetch kept only the number, not the row, so the row is queried again here to update
        // it in place; if there is none, a new row is created with the user relation.
        ParseQuery<ParseObject> query = this.buildUserQuery("UserRewards", user);
        query.findInBackground(new FindCallback<ParseObject>() {
          public void done(List<ParseObject> rewardCounts, ParseException e) {
            if (e != null) {
                // the run already ended as done: mark it failed and due again
                state = 7;
                context.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().remove(getTimestampKey()).commit();
                e.printStackTrace();
            } else {
                if (!rewardCounts.isEmpty()) {
                    ParseObject rc = rewardCounts.get(0);
                    rc.put("numRewards", localRewards);
                    rc.put("package", context.getPackageName());
                    rc.put("pUser", user);
                    rc.saveInBackground();
                } else {
                    ParseObject rc = new ParseObject("UserRewards");
                    rc.put("numRewards", localRewards);
                    rc.put("package", context.getPackageName());
                    rc.getRelation("user").add(user);
                    rc.put("pUser", user);
                    rc.saveInBackground();
                }
            }
          }
        });  
    }
    
    @Override
    protected String getDaysMarginKey() {
        return "sync_rewards_days_margin";
    }

    @Override
    protected String getTimestampKey() {
        return "sync_rewards_timestamp";
    }
}
