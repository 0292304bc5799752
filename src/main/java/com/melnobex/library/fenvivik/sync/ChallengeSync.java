/*
 * Two-way sync of the signed-in user's own truth and dare challenges between the local database
 * and UserChallenges rows on Parse. Local rows are indexed by type and challengeId, and fetched
 * rows by Parse object id with their ParseObjects kept. Pulling inserts remote rows unknown
 * locally and overwrites older local copies. Pushing uploads rows never saved remotely and
 * rewrites remote rows that are older than the local copy. A pair is matched through the local
 * parseId, the later lastModified wins, and writeChallenge and readChallenge must keep the same
 * column names.
 */
package com.melnobex.library.fenvivik.sync;

import android.text.TextUtils;

import com.melnobex.library.fenvivik.Challenge;
import com.melnobex.library.fenvivik.DareChallenge;
import com.melnobex.library.fenvivik.DefaultChallenge;
import com.melnobex.library.fenvivik.FenviVikApplication;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.utils.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChallengeSync extends ParseSynchronizer {
    protected static ParseSynchronizer instance = null;
    private FenviVikApplication app;

    /**
     * Keyed by type digit and challengeId, e.g. "0:12" for truth 12 and "1:12" for dare 12;
     * replaced by each loadLocalData.
     */
    private HashMap<String, Challenge> localById = new HashMap<String, Challenge>();
    /**
     * Keyed by Parse object id, so it pairs with local challenges through their parseId.
     */
    private HashMap<String, Challenge> remoteById = new HashMap<String, Challenge>();
    /**
     * Same keys as remoteById; holds the fetched row so pushRemoteData updates that row instead of
     * creating a new one.
     */
    private HashMap<String, ParseObject> remoteObjects = new HashMap<String, ParseObject>();
    private ChallengeSync(FenviVikApplication app) {
        super(app);
        this.app = app; 
    }
    
    /**
     * Returns the one shared instance, built on the first call; the app passed on later calls is
     * ignored.
     */
    protected static ParseSynchronizer getInstance(FenviVikApplication app) {
        if (instance == null) {
            instance = new ChallengeSync(app);
        }
        return instance;
    }

    /**
     * Copies src's content into a new object of dst's concrete type, then restores dst's id and
     * challengeId so the result replaces dst's row. E.g. a newer remote truth merged onto a local
     * truth with id 5 and challengeId 12 gives a DefaultChallenge with the remote text, id 5 and
     * challengeId 12; any dst that is not a DefaultChallenge yields a DareChallenge.
     */
    public static Challenge mergeChallenge(Challenge src, Challenge dst) {
        Challenge res;
        if (dst instanceof DefaultChallenge) {
            res = new DefaultChallenge(src);
        } else {
            res = new DareChallenge(src);
        }
        res.id = dst.id;
        res.challengeId = dst.challengeId;
        return res;
    }
    
    /**
     * The object id is not written, since Parse assigns it on first save; challenge_type is 0 for
     * a truth and 1 for anything else.
     */
    private static void writeChallenge(Challenge challenge, ParseObject co) {
        co.put("challenge_id", challenge.challengeId);
        co.put("description", challenge.description);
        co.put("dirtiness", challenge.dirtiness);
        co.put("gender", challenge.gender);
        co.put("is_active", challenge.isActive);
        co.put("is_by_user", challenge.isCustom);
        co.put("last_used", challenge.lastUsed);
        co.put("min_people", challenge.minPeople);
        co.put("orientation", challenge.orientation);
        co.put("pack", challenge.pack);
        co.put("last_modified", challenge.lastModified);
        co.put("challenge_type", (challenge instanceof DefaultChallenge) ? 0 : 1);
    }
    
    /**
     * Mirrors writeChallenge except for the type, which the caller picks from challenge_type
     * beforehand, and parseId, taken from the row's object id.
     */
    private static void readChallenge(ParseObject co, Challenge challenge) {
        challenge.challengeId = co.getInt("challenge_id");
        challenge.description = co.getString("description");
        challenge.dirtiness = co.getInt("dirtiness");
        challenge.gender = co.getInt("gender");
        challenge.isActive = co.getBoolean("is_active");
        challenge.isCustom = co.getBoolean("is_by_user");
        challenge.lastUsed = co.getDate("last_used");
        challenge.minPeople = co.getInt("min_people");
        challenge.orientation = co.getInt("orientation");
        challenge.pack = co.getString("pack");
        challenge.parseId = co.getObjectId();
        challenge.lastModified = co.getDate("last_modified");
    }

    private void indexById(HashMap<String, Challenge> idx, ArrayList<Challenge> arr) {
        for (Challenge ch : arr) {
            // truths and dares number their ids apart, so the key holds the type too
            idx.put(((ch instanceof DefaultChallenge) ? 0 : 1) + ":" + ch.challengeId, ch);
        }
    }
    
    @Override
    protected void loadLocalData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyChallenges] Getting local");
        ArrayList<Challenge> truths = app.database.loadUserChallenges(DefaultChallenge.createDefault());
        ArrayList<Challenge> dares = app.database.loadUserChallenges(DareChallenge.createDefault());
        
        localById = new HashMap<String, Challenge>(truths.size() + dares.size());
        indexById(localById, truths);
        indexById(localById, dares);
    }

    @Override
    protected void fetchRemoteData(final ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyChallenges] Getting remote");
        ParseQuery<ParseObject> query = this.buildUserQuery("UserChallenges", user);
        // At most 1000 rows come back; rows beyond that are neither pulled nor updated by
        // pushRemoteData.
        query.setLimit(1000);
        // Cleared before the query, so after a failed fetch the later steps see no remote rows
        // rather than the previous run's.
        remoteById.clear();
        remoteObjects.clear();
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> remoteChallenges, ParseException e) {
                if (e != null) {
                    // mark the sync as failed
                    state = 7;
                } else {
                    if (!remoteChallenges.isEmpty()) {
                        for (int i=0; i < remoteChallenges.size(); i++) {
                            ParseObject co = remoteChallenges.get(i);
                            Challenge challenge;
                            if (co.getInt("challenge_type") == 0) {
                                challenge = DefaultChallenge.createDefault();
                            } else {
                                challenge = DareChallenge.createDefault();
                            }
                            readChallenge(co, challenge);
                            remoteById.put(challenge.parseId, challenge);
                            remoteObjects.put(challenge.parseId, co);
                        }
                    }
                }
                // Runs on success and failure alike, and only after the maps are filled, so the
                // next step starts from this callback.
                advanceState();
                runNextStep(user);
            }
        });
    }

    @Override
    protected void applyRemoteData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyChallenges] Pulling to local");
        // First pass: a remote row whose object id no local challenge carries is new here; it gets
        // a challengeId one above getMaxChallengeId for its type, e.g. 41 when that returns 40.
        for (String id : remoteById.keySet()) {
            Challenge rc = remoteById.get(id);
            if (rc == null) continue;
            
            boolean exists = false;
            for (Challenge lc : localById.values()) {
                if (lc.parseId.equals(id)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) { 
                rc.challengeId = app.database.getMaxChallengeId(rc) + 1;
                app.database.insertChallenge(rc);
            }          
        }
        // Second pass: a paired remote copy is saved over the local row only when its lastModified
        // is strictly later. Rows inserted above are not in localById, so they are skipped here.
        for (String id : remoteById.keySet()) {
            Challenge rc = remoteById.get(id);
            if (rc == null) continue;
            
            for (Challenge lc : localById.values()) {
                if (lc.parseId.equals(id)) {
                    if (rc.lastModified.after(lc.lastModified)) {
                        Challenge mc = mergeChallenge(rc, lc);
                        app.database.saveChallenge(mc);
                    }
                }
            }
        }
    }

    @Override
    protected void pushRemoteData(final ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyChallenges] Pushing to remote");
        // An empty parseId means the challenge was never uploaded: it gets a new row linked to the
        // user by relation and pointer, with an ACL granting access to that user.
        for (final Challenge lc : localById.values()) {
            if (TextUtils.isEmpty(lc.parseId)) {
                final ParseObject co = new ParseObject("UserChallenges");
                writeChallenge(lc, co);
                co.getRelation("user").add(user);
                co.put("pUser", user);
                co.setACL(new ParseACL(user));
                // The object id exists only after the save, so it is stored back on the local
                // challenge here; on failure parseId stays empty and a later run uploads it again.
                co.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            lc.parseId = co.getObjectId();
                            app.database.saveChallenge(lc);
                        } else {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        
        // A paired local challenge newer than its remote copy is merged into the remote type and
        // written onto the fetched row, updating it in place.
        for (Challenge lc : localById.values()) {
            if (TextUtils.isEmpty(lc.parseId)) continue;
            
            Challenge rc = remoteById.get(lc.parseId);
            if (rc == null) continue;
            
            if (lc.lastModified.after(rc.lastModified)) {
                Challenge mc = mergeChallenge(lc, rc);
                ParseObject co = remoteObjects.get(rc.parseId);
                if (co == null) continue;
                writeChallenge(mc, co);
                co.saveInBackground();
            }
        }
    }

    @Override
    protected String getDaysMarginKey() {
        return "sync_challenges_days_margin";
    }

    @Override
    protected String getTimestampKey() {
        return "sync_challenges_timestamp";
    }
}
