/*
 * Merges the referral codes the user has redeemed between RedeemedCodeStore and UserReferralCodes
 * rows. Each of those rows points to a ReferralCodes row that holds the code text and its type.
 * The fetch makes blocking Parse calls inside an AsyncTask and resolves every code pointer there,
 * so the apply and push steps read code fields without more network calls. Remote codes missing
 * locally are saved with their type as pack, and local codes missing remotely are looked up in
 * ReferralCodes and linked to the user by a new row.
 */
package com.melnobex.library.fenvivik.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.utils.goods.RedeemedCodeStore;
import com.utils.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ReferralCodeSync extends ParseSynchronizer {
    protected static ParseSynchronizer instance = null;

    private ArrayList<ParseObject> remoteCodes;
    private String[] localCodes;
    
    private ReferralCodeSync(Context context) {
        super(context);
    }
    
    protected static ParseSynchronizer getInstance(Context context) {
        if (instance == null) {
            instance = new ReferralCodeSync(context);
        }
        return instance;
    }
    
    @Override
    protected void loadLocalData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyReferralCodes] Getting local");
        localCodes = RedeemedCodeStore.getInstance().getCodes();
    }

    @Override
    protected void fetchRemoteData(final ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyReferralCodes] Getting remote");
        new ReferralFetchTask().execute(user);
    }
    
    private class ReferralFetchTask extends AsyncTask<ParseUser,Void,Boolean> {
        /**
         * Set in doInBackground so onPostExecute, which AsyncTask runs on the main thread, can
         * hand the same user to runNextStep.
         */
        private ParseUser user;

        @Override
        protected Boolean doInBackground(ParseUser... params) {
            user = params[0];
            ParseQuery<ParseObject> query = new ParseQuery("UserReferralCodes");
            query.whereEqualTo("user", user);
            List<ParseObject> remote = new ArrayList<ParseObject>();
            try {
                remote = query.find();
            } catch (ParseException e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
            
            // Built only after the query succeeds; a failure in the loop leaves it holding the
            // rows resolved up to that point.
            remoteCodes = new ArrayList<ParseObject>(remote.size());
            for (int i = 0; i < remote.size(); i++) {
                ParseObject ruc = remote.get(i);
                try {
                    // Loads the pointed ReferralCodes row unless it is already loaded, so its
                    // "code" and "type" fields can be read later; a failure fails the whole fetch.
                    ruc.getParseObject("code").fetchIfNeeded();
                } catch (ParseException e) {
                    e.printStackTrace();
                    return Boolean.FALSE;
                }
                remoteCodes.add(ruc);
            }   
            return Boolean.TRUE;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
          if (!result) {
            // mark the sync as failed
            state = 7;
          }
          advanceState();
          runNextStep(user);
        }
    }
    
    @Override
    protected void applyRemoteData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyReferralCodes] Pulling to local");
        for (ParseObject ruc : remoteCodes) {
            String code = ruc.getParseObject("code").getString("code");
            String pack = ruc.getParseObject("code").getString("type");
            
            if (!AppUtils.helper.contains(localCodes, code)) {
                RedeemedCodeStore.getInstance().saveCode(code, pack);
            } 
        }    
    }

    @Override
    protected void pushRemoteData(final ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyRewardedActions] Pushing to remote");
        for (String lc : localCodes) {
            boolean exists = false;
            // Matches on the code text inside each remote row's pointed ReferralCodes object.
            for (ParseObject rc : remoteCodes) {
                String v = rc.getParseObject("code").getString("code");
                if (lc.equals(v)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) { 
                ParseQuery<ParseObject> query = new ParseQuery("ReferralCodes");
                query.whereEqualTo("code", lc);
                // getFirst reports no matching ReferralCodes row as an error, so an unknown local
                // code creates no link row.
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    public void done(final ParseObject object, ParseException e) {
                        if (e != null) {
                            // the run already ended as done: mark it failed and due again
                            state = 7;
                            context.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().remove(getTimestampKey()).commit();
                            return;
                        } 
                        
                        // The link row holds the user pointer and the looked-up ReferralCodes
                        // object.
                        ParseObject ruc = new ParseObject("UserReferralCodes");
                        ruc.put("user", user);
                        ruc.put("code", object);
                        ruc.saveInBackground();
                    }
                });

            }
        }    
    }

    @Override
    protected String getDaysMarginKey() {
        return "sync_referralcodes_days_margin";
    }

    @Override
    protected String getTimestampKey() {
        return "sync_referralcodes_timestamp";
    }
}
