/*
 * Pulls per-challenge play and skip counts from the Parse "ChallengeStats" class and turns them
 * into weights on the built-in truth and dare challenges in the local database. It fits into the
 * ParseSynchronizer step sequence. loadLocalData indexes local challenges by id, and
 * fetchRemoteData starts a background paged query that fills remoteStats. When that task finishes
 * it resumes the base state machine, so applyRemoteData can match stats to local challenges by id.
 * Nothing is pushed back; the push step only logs.
 */
package com.melnobex.library.fenvivik.sync;

import android.os.AsyncTask;

import com.melnobex.library.fenvivik.Challenge;
import com.melnobex.library.fenvivik.DareChallenge;
import com.melnobex.library.fenvivik.DefaultChallenge;
import com.melnobex.library.fenvivik.FenviVikApplication;
import com.melnobex.truthordarepg.R;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.utils.utils.AppUtils;
import com.utils.utils.RemoteSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChallengeStatsSynchronizer extends ParseSynchronizer {

    /**
     * Lazily created single instance; getInstance keeps the application passed on the first call
     * and ignores later ones.
     */
    protected static ParseSynchronizer instance;
    /**
     * Built-in truths and dares keyed by challengeId; a dare sharing an id with a truth replaces
     * it, since dares are indexed second.
     */
    private HashMap<Long, Challenge> localChallenges = new HashMap<Long, Challenge>();
    /**
     * Filled by the background task and read by applyRemoteData; entries persist across syncs, and
     * a repeated challengeId overwrites the older row.
     */
    private HashMap<Long, ParseObject> remoteStats = new HashMap<Long, ParseObject>();

    private FenviVikApplication application;
	
	private ChallengeStatsSynchronizer(FenviVikApplication application) {
        super(application);
        this.application = application;
    }

    protected static ParseSynchronizer getInstance(FenviVikApplication application) {
        if(instance == null) {
            instance = new ChallengeStatsSynchronizer(application);
        }

        return instance;
    }

    private void indexById(HashMap<Long, Challenge> map, ArrayList<Challenge> list) {
        for(Challenge challenge : list) {
            map.put(challenge.challengeId, challenge);
        }
    }
	
	@Override
    protected void loadLocalData() {
        AppUtils.helper.log("melnobex.fenvivik", "[SyncChallengeStats] Getting local");
        // Each loadBuiltInChallenges call is given a default instance of the kind to load, one for
        // truths and one for dares.
        ArrayList<Challenge> truths = application.database.loadBuiltInChallenges(DefaultChallenge.createDefault());
        ArrayList<Challenge> dares = application.database.loadBuiltInChallenges(DareChallenge.createDefault());
        
        // Replaced on each sync rather than cleared, and sized for both lists.
        localChallenges = new HashMap<Long, Challenge>(truths.size() + dares.size());
        indexById(localChallenges, truths);
        indexById(localChallenges, dares);
    }

    @Override
    protected void fetchRemoteData(ParseUser user) {
        AppUtils.helper.log("melnobex.fenvivik", "[SyncChallengeStats] Getting remote");
        // The size passed in is not read by doInBackground. The base class moves to state 3 right
        // after this returns and waits there until onPostExecute resumes it.
        new FetchRemoteStatsTask(user).execute(localChallenges.size());
    }

    private class FetchRemoteStatsTask extends AsyncTask<Integer, Void, Boolean> {

        private ParseUser user;
        
        protected FetchRemoteStatsTask(ParseUser user) {
            this.user = user;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean hasMore = true;
            int offset = 0;
            // Pages through the stats 500 rows at a time; for example 1200 matching rows come as
            // 500, 500 and 200, and the short last page ends the loop. Exactly 1000 rows needs a
            // third, empty page to stop.
            do {
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ChallengeStats");
                // Only rows whose English play count exceeds 25 are fetched, whatever language
                // suffix is used later.
                query.whereGreaterThan("enNumPlays", 25);
                query.setSkip(offset);
                query.setLimit(500);
                
                List<ParseObject> statsList = null;
                try {
                    statsList = query.find();
                } catch (ParseException e) {
                    // Any failed page ends the whole fetch as a failure; rows already stored in
                    // remoteStats stay there.
                    return false;
                }
                for(int i = 0; i < statsList.size(); ++i) {
                    ParseObject stat = statsList.get(i);
                    // The id is read as an int and widened to match the long keys of
                    // localChallenges.
                    long cid = stat.getInt("challengeId");
                    remoteStats.put(cid, stat);
                }
                offset += statsList.size();
                hasMore = statsList.size() == 500;
            } while(hasMore);
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            // Forcing state 7 makes the following advanceState keep it at 7, so runNextStep ends
            // the sync without applying data or saving a sync date. On success the state is
            // expected to be 3 here and advances to 4.
            if(!success) {
                state = 7;
            }
            ChallengeStatsSynchronizer.this.advanceState();
            ChallengeStatsSynchronizer.this.runNextStep(user);
        }
    }
    
    @Override
    protected void applyRemoteData() {
        AppUtils.helper.log("melnobex.fenvivik", "[SyncChallengeStats] Pulling to local");

        // Chooses which per-language columns, such as deNumPlays, are read below.
        String lang = getLanguageSuffix();
        
        for(ParseObject stat : remoteStats.values()) {
            long cid = stat.getInt("challengeId");
            int numPlays = stat.getInt(lang + "NumPlays");
            int numSkips = stat.getInt(lang + "NumSkips");
            // Rows with too few plays plus skips are ignored; with the default of 100, a row with
            // 60 plays and 30 skips (90 in all) is skipped.
            if((numPlays+numSkips) < RemoteSettings.instance.getSettingInt("playability_min_plays", 100))
                continue;
            // Weight is plays per skip: 300 plays and 100 skips give 3.0; with no skips it is
            // fixed at 10.
            float playability = numSkips > 0 ? ((float) numPlays / (float) numSkips) : 10;
            Challenge ch = localChallenges.get(cid);
            // Stats whose id has no built-in challenge are dropped.
            if(ch != null) {
                ch.weight = playability;
                application.database.updateChallenge(ch, false);
            }
        }
    }

    @Override
    protected void pushRemoteData(ParseUser user) {
        AppUtils.helper.log("melnobex.fenvivik", "[SyncChallengeStats] Pushing to remote");
    }

    /**
     * Maps the app's language resource to a column prefix; "es-rES" becomes "es", and any unlisted
     * value falls back to "en".
     */
    public String getLanguageSuffix() {
        String rawLang = application.getResources().getString(R.string.language);
        if(rawLang.equals("de")) {
            return "de";
        } else if(rawLang.equals("fr")) {
            return "fr";
        } else if(rawLang.equals("es-rES")) {
            return "es";
        } else if(rawLang.equals("it")) {
            return "it";
        } else if(rawLang.equals("ko")) {
            return "ko";
        } else if(rawLang.equals("zh")) {
            return "zh";
        }
        return "en";
    }

    @Override
    protected String getDaysMarginKey() {
        return "sync_challengestats_days_margin";
    }

    @Override
    protected String getTimestampKey() {
        return  "sync_challengestats_timestamp";
    }
}
