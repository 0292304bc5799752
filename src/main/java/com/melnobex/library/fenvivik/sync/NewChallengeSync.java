/*
 * One-way pull of the built-in truth and dare challenges from the shared Challenges table into the
 * local database, with descriptions in the app's language. Local built-in challenges and fetched
 * rows are both indexed by challengeId. Pulling inserts ids missing locally and overwrites local
 * ones whose server update time is later, and the push step sends nothing. Fetched challenges are
 * always marked active and not custom, and their lastModified is the server's updatedAt, so any
 * save on the server counts as a change.
 */
package com.melnobex.library.fenvivik.sync;

import com.melnobex.library.fenvivik.Challenge;
import com.melnobex.library.fenvivik.DareChallenge;
import com.melnobex.library.fenvivik.DefaultChallenge;
import com.melnobex.library.fenvivik.PopulateDatabase;
import com.melnobex.library.fenvivik.FenviVikApplication;
import com.melnobex.truthordarepg.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.utils.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewChallengeSync extends ParseSynchronizer {
    protected static ParseSynchronizer instance = null;
    private FenviVikApplication app;
    
    /**
     * Local built-in challenges by challengeId, replaced by each loadLocalData.
     */
    private HashMap<Long, Challenge> localChallenges = new HashMap<Long, Challenge>();
    /**
     * Fetched rows by challengeId; a later row with the same id replaces an earlier one in the
     * map.
     */
    private HashMap<Long, Challenge> remoteChallenges = new HashMap<Long, Challenge>();
    
    private NewChallengeSync(FenviVikApplication app) {
        super(app);
        this.app = app;
    }
    
    protected static ParseSynchronizer getInstance(FenviVikApplication app) {
        if (instance == null) {
            instance = new NewChallengeSync(app);
        }
        return instance;
    }
    
    /**
     * challenge_id, not the object id, ties a row to its local copy, though parseId is still
     * stored; lastUsed is not read.
     */
    private static void readChallengeForLanguage(ParseObject co, Challenge challenge, String language) {
        challenge.challengeId = co.getInt("challenge_id");
        // the description is read from the column of the app language; "es-rES" uses the "es" column
        challenge.description = co.getString(language.equals("es-rES") ? "es" : language);
        
        challenge.dirtiness = co.getInt("dirtiness");
        challenge.gender = co.getInt("gender");
        challenge.isActive = true;
        challenge.isCustom = false;
        challenge.minPeople = co.getInt("min_people");
        challenge.orientation = co.getInt("orientation");
        challenge.pack = co.getString("pack");
        challenge.lastModified = co.getUpdatedAt();
        challenge.parseId = co.getObjectId();
    }
    
    private void indexById(HashMap<Long, Challenge> idx, ArrayList<Challenge> arr) {
        for (Challenge ch : arr) {
            idx.put(ch.challengeId, ch);
        }
    }
    
    @Override
    protected void loadLocalData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncNewChallenges] Getting local");
        ArrayList<Challenge> truths = app.database.loadBuiltInChallenges(DefaultChallenge.createDefault());
        ArrayList<Challenge> dares = app.database.loadBuiltInChallenges(DareChallenge.createDefault());
        
        localChallenges = new HashMap<Long, Challenge>(truths.size() + dares.size());
        indexById(localChallenges, truths);
        indexById(localChallenges, dares);
    }

    @Override
    protected void fetchRemoteData(final ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncNewChallenges] Getting remote");
        // Not tied to any user: every Challenges row is read, up to the 1000 the limit allows.
        ParseQuery<ParseObject> query = new ParseQuery("Challenges");
        query.setLimit(1000);
        remoteChallenges.clear();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> remote, ParseException e) {
                if (e != null) {
                    // mark the sync as failed
                    state = 7;
                } else {
                    if (!remote.isEmpty()) {

                        for (int i=0; i < remote.size(); i++) {
                            ParseObject co = remote.get(i);
                            Challenge challenge;
                            if (co.getInt("challenge_type") == 0) {
                                challenge = DefaultChallenge.createDefault();
                            } else {
                                challenge = DareChallenge.createDefault();
                            }
                            // Taken from the app's string resources, so the description column
                            // follows the localized value of that resource.
                            final String language = app.getString(R.string.language);
                            readChallengeForLanguage(co, challenge, language);
                            remoteChallenges.put(challenge.challengeId, challenge);
                        }
                    }
                }
                advanceState();
                runNextStep(user);
            }
        });
    }

    @Override
    protected void applyRemoteData() {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncNewChallenges] Pulling to local");
        // First pass: ids with no local copy are inserted keeping the challengeId sent by the
        // server, unlike ChallengeSync, which gives user challenges a fresh local id.
        for (long nid : remoteChallenges.keySet()) {
            boolean found = localChallenges.containsKey(nid);
            if (!found) {
                Challenge nc = remoteChallenges.get(nid);
                AppUtils.helper.info("acmeapps.fenvivik","[SyncNewChallenges] Adding challenge " + nc.description);
                // restricted challenges are moved to the void pack
              if (PopulateDatabase.isRestricted(app, nc)) {
                  nc.pack = "com.melnobex.fenvivik.pack_void";
              }
              app.database.insertChallenge(nc);
            }
        }
        // Second pass: the replacement needs a strictly later server updatedAt. The restricted
        // check is repeated so an update cannot move a restricted challenge out of the void pack,
        // and mergeChallenge keeps the local id and challengeId.
        for (long nid : remoteChallenges.keySet()) {
            Challenge nc = remoteChallenges.get(nid);
            if (localChallenges.containsKey(nid)) {
                // if it already exists, replace it if there's a newer version
                Challenge lc = localChallenges.get(nid);
                if (nc.lastModified.after(lc.lastModified)) {
                    AppUtils.helper.info("acmeapps.fenvivik","[SyncNewChallenges] Updating challenge " + nc.description);
                    if (PopulateDatabase.isRestricted(app, nc)) {
                        nc.pack = "com.melnobex.fenvivik.pack_void";
                    }

                    Challenge mc = ChallengeSync.mergeChallenge(nc, lc);
                    app.database.updateChallenge(mc, false);
                }
            }
        }
    }

    @Override
    protected void pushRemoteData(ParseUser user) {
        AppUtils.helper.info("acmeapps.fenvivik","[SyncMyChallenges] Pushing to remote");
    }

    @Override
    protected String getDaysMarginKey() {
        return "sync_newchallenges_days_margin";
    }

    @Override
    protected String getTimestampKey() {
        return "sync_newchallenges_timestamp";
    }
}
