/*
 * Stores truth and dare challenges, players and partner links in SQLite tables whose names carry a
 * schema version suffix, currently 24, and moves data from older-version tables into them. The
 * nested helper builds the version-24 tables on first open or upgrade and sets the owner's
 * pendingCreate, previousVersion and version, which openDatabase then reports. Migration methods
 * copy user rows, edits and usage times from the old tables, and the *_modified tables keep
 * originals of edited built-in challenges. findTruth and findDare filter, order and then pick a
 * challenge at random with a bias. Most failures are appended to errorLog rather than thrown.
 */
package com.melnobex.library.fenvivik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnobex.truthordarepg.R;
import com.utils.goods.GoodsStore;
import com.utils.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * One instance owns one SQLiteOpenHelper; the file opens lazily on the first getDb call, and every
 * query method goes through getDb.
 */
public class ChallengeDatabase {

    /**
     * The same object as app, typed as a plain Context.
     */
    public final Context context;
    private DatabaseHelper helper;
    private Random random;
    /**
     * Running total built by initWeights; it ends at 55 after the constructor's single call.
     */
    private int weightSum;
    /**
     * Ten prefix sums read by findNextChallenge, indexed by candidate count minus one.
     */
    private int[] cumulativeWeights;
    /**
     * Filled by logError; nothing in this class clears it, so hasErrors stays true once anything
     * has been logged.
     */
    private StringBuilder errorLog;
    private FenviVikApplication app;


    /**
     * Set by the helper's onCreate or onUpgrade and cleared by openDatabase after it has reported
     * state 2 once.
     */
    public boolean pendingCreate;
    /**
     * Old schema version handed to onUpgrade; like version, it stays 0 when neither helper
     * callback has run in this process.
     */
    public int previousVersion;
    public int version;

    /**
     * Column sets compared per old schema version by getChallengeTableMap, chosen through
     * getColumnsFor.
     */
    private static final String[] basicColumns = new String[]{"description", "dirtiness", "is_active"};
    private static final String[] mediumColumns = new String[]{"description", "dirtiness", "min_people", "is_active"};
    private static final String[] fullColumns = new String[]{"description", "dirtiness", "min_people", "gender", "is_active"};
    /**
     * Usage timestamps that mergeCustomChallenges carries from the old table into matching
     * version-24 rows.
     */
    private static final String[] timestampColumns = new String[]{"last_used", "last_modified"};

    /**
     * Schema callbacks for the versioned tables; they run inside getWritableDatabase, so the
     * owner's flags are already set when openDatabase checks them.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private ChallengeDatabase owner;

        public DatabaseHelper(Context context, String name, ChallengeDatabase owner, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.owner = owner;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sqlText;
            // The four challenge tables share one column list; readChallenge reads by position (0
            // _id, 1 description, 2 dirtiness, 3 last_used, 4 is_by_user, 5 is_active, 6
            // min_people, 7 gender, 8 challenge_id, 9 pack, 10 orientation, 11 to 17 playability,
            // 18 parse_id, 19 last_modified), and the INSERT ... SELECT * copies into *_modified
            // need the same order. challenge_id is UNIQUE in each.
            sqlText = String.format(
                    "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT NOT NULL DEFAULT '', dirtiness INTEGER NOT NULL DEFAULT 1, last_used LONG NOT NULL DEFAULT 0, " +
                            "is_by_user INTEGER NOT NULL DEFAULT 0, is_active INTEGER NOT NULL DEFAULT 1, min_people INTEGER NOT NULL DEFAULT 2, gender INTEGER NOT NULL DEFAULT 0, " +
                            "challenge_id INTEGER UNIQUE NOT NULL DEFAULT 0, pack TEXT NOT NULL DEFAULT '', orientation INTEGER NOT NULL DEFAULT 0, playability_en REAL NOT NULL DEFAULT 1.0, " +
                            "playability_de REAL NOT NULL DEFAULT 1.0, playability_es REAL NOT NULL DEFAULT 1.0, playability_fr REAL NOT NULL DEFAULT 1.0, playability_it REAL NOT NULL DEFAULT 1.0, " +
                            "playability_zh REAL NOT NULL DEFAULT 1.0, playability_ko REAL NOT NULL DEFAULT 1.0, parse_id TEXT NOT NULL DEFAULT '', last_modified LONG NOT NULL DEFAULT 0 );",
                    truthsTableName(24));
            db.execSQL(sqlText);
            sqlText = String.format(
                    "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT NOT NULL DEFAULT '', dirtiness INTEGER NOT NULL DEFAULT 1, last_used LONG NOT NULL DEFAULT 0, " +
                            "is_by_user INTEGER NOT NULL DEFAULT 0, is_active INTEGER NOT NULL DEFAULT 1, min_people INTEGER NOT NULL DEFAULT 2, gender INTEGER NOT NULL DEFAULT 0, " +
                            "challenge_id INTEGER UNIQUE NOT NULL DEFAULT 0, pack TEXT NOT NULL DEFAULT '', orientation INTEGER NOT NULL DEFAULT 0, playability_en REAL NOT NULL DEFAULT 1.0, " +
                            "playability_de REAL NOT NULL DEFAULT 1.0, playability_es REAL NOT NULL DEFAULT 1.0, playability_fr REAL NOT NULL DEFAULT 1.0, playability_it REAL NOT NULL DEFAULT 1.0, " +
                            "playability_zh REAL NOT NULL DEFAULT 1.0, playability_ko REAL NOT NULL DEFAULT 1.0, parse_id TEXT NOT NULL DEFAULT '', last_modified LONG NOT NULL DEFAULT 0 );",
                    daresTableName(24));
            db.execSQL(sqlText);
            // truths_24_modified gets the identical definition, so a truths_24 row can be copied
            // into it with SELECT *.
            sqlText = String.format(
                    "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT NOT NULL DEFAULT '', dirtiness INTEGER NOT NULL DEFAULT 1, last_used LONG NOT NULL DEFAULT 0, " +
                            "is_by_user INTEGER NOT NULL DEFAULT 0, is_active INTEGER NOT NULL DEFAULT 1, min_people INTEGER NOT NULL DEFAULT 2, gender INTEGER NOT NULL DEFAULT 0, " +
                            "challenge_id INTEGER UNIQUE NOT NULL DEFAULT 0, pack TEXT NOT NULL DEFAULT '', orientation INTEGER NOT NULL DEFAULT 0, playability_en REAL NOT NULL DEFAULT 1.0, " +
                            "playability_de REAL NOT NULL DEFAULT 1.0, playability_es REAL NOT NULL DEFAULT 1.0, playability_fr REAL NOT NULL DEFAULT 1.0, playability_it REAL NOT NULL DEFAULT 1.0, " +
                            "playability_zh REAL NOT NULL DEFAULT 1.0, playability_ko REAL NOT NULL DEFAULT 1.0, parse_id TEXT NOT NULL DEFAULT '', last_modified LONG NOT NULL DEFAULT 0 );",
                    modifiedTableName(DefaultChallenge.createDefault(), 24));
            db.execSQL(sqlText);
            sqlText = String.format(
                    "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT NOT NULL DEFAULT '', dirtiness INTEGER NOT NULL DEFAULT 1, last_used LONG NOT NULL DEFAULT 0, " +
                            "is_by_user INTEGER NOT NULL DEFAULT 0, is_active INTEGER NOT NULL DEFAULT 1, min_people INTEGER NOT NULL DEFAULT 2, gender INTEGER NOT NULL DEFAULT 0, " +
                            "challenge_id INTEGER UNIQUE NOT NULL DEFAULT 0, pack TEXT NOT NULL DEFAULT '', orientation INTEGER NOT NULL DEFAULT 0, playability_en REAL NOT NULL DEFAULT 1.0, " +
                            "playability_de REAL NOT NULL DEFAULT 1.0, playability_es REAL NOT NULL DEFAULT 1.0, playability_fr REAL NOT NULL DEFAULT 1.0, playability_it REAL NOT NULL DEFAULT 1.0, " +
                            "playability_zh REAL NOT NULL DEFAULT 1.0, playability_ko REAL NOT NULL DEFAULT 1.0, parse_id TEXT NOT NULL DEFAULT '', last_modified LONG NOT NULL DEFAULT 0 );",
                    modifiedTableName(DareChallenge.createDefault(), 24));
            db.execSQL(sqlText);
            // Player rows: orientation holds an enum constant name that readPlayer turns back into
            // Question.Orientation, and contact_id holds Question.lastUsed.
            sqlText = String.format(
                    "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', gender INTEGER NOT NULL DEFAULT 1, contact_id INTEGER NOT NULL DEFAULT -1, " +
                            "is_active INTEGER NOT NULL DEFAULT 1, bitmapUri TEXT NOT NULL DEFAULT '', orientation TEXT NOT NULL DEFAULT 'STRAIGHT' );",
                    playersTableName(24));
            db.execSQL(sqlText);
            // One row per player and partner pair, keyed by names; loadPlayers reads partner_name
            // as column 2.
            sqlText = String.format(
                    "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "player_name TEXT NOT NULL DEFAULT '', partner_name TEXT NOT NULL DEFAULT '');",
                    partnersTableName(24));
            db.execSQL(sqlText);

            // A fresh install: openDatabase will return 2, and previousVersion 0 shows there is no
            // old schema.
            this.owner.previousVersion = 0;
            this.owner.version = 24;
            this.owner.pendingCreate = true;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The version-24 tables are built first; the old-version tables are not dropped, so
            // the migration methods can still copy from them afterwards.
            onCreate(db);

            String renameSql = "ALTER TABLE %s RENAME TO %s";
            String createTempSql = "CREATE TABLE IF NOT EXISTS %s AS SELECT * FROM %s WHERE 1=2";
            // For oldVersion 10 or less the tables are expected under the plain names truths and
            // dares; renaming them, e.g. to truths_8, lets every later step address them through
            // truthsTableName(oldVersion).
            if(oldVersion <= 10) {
                db.execSQL(String.format(renameSql, "truths", truthsTableName(oldVersion)));
                db.execSQL(String.format(renameSql, "dares", daresTableName(oldVersion)));
            }
            // CREATE TABLE ... AS SELECT ... WHERE 1=2 makes an empty table with the source's
            // columns, and IF NOT EXISTS keeps an existing old *_modified table with its rows,
            // which getChallengeTableMap compares against.
            db.execSQL(String.format(createTempSql, modifiedTableName(DefaultChallenge.createDefault(), oldVersion), truthsTableName(oldVersion)));
            db.execSQL(String.format(createTempSql, modifiedTableName(DareChallenge.createDefault(), oldVersion), daresTableName(oldVersion)));
            // When absent, empty old-version players and partners tables are created from the new
            // layout, so mergePlayersTable and mergePartnersTable find a source to read; an empty
            // source adds no rows.
            db.execSQL(String.format(createTempSql, playersTableName(oldVersion), playersTableName(24)));
            db.execSQL(String.format(createTempSql, partnersTableName(oldVersion), partnersTableName(24)));
            // Overwrites what onCreate just set, so openDatabase still reports state 2 while
            // previousVersion names the schema to migrate from.
            this.owner.previousVersion = oldVersion;
            this.owner.version = newVersion;
            this.owner.pendingCreate = true;
        }
    }

    /**
     * Building the helper does not open the file; onCreate or onUpgrade run on the first getDb
     * call, so resetting pendingCreate here cannot undo a callback.
     */
    public ChallengeDatabase(FenviVikApplication app) {
        this.app = app;
        this.context = app;
        errorLog = new StringBuilder();

        helper = new DatabaseHelper(app, "fenvivik.db", this, null, 24);
        random = new Random();
        pendingCreate = false;
        initWeights();
    }

    // cumulative weights 10, 19, 27, ... used to favour the first entries of a sorted list
    private void initWeights() {
        // The loop runs i from 10 down to 1 and stores 10, 19, 27, 34, 40, 45, 49, 52, 54, 55;
        // entry k is the weight total when k+1 candidates exist.
        cumulativeWeights = new int[10];
        for (int i=10; i>=1; i--) {
            weightSum += i;
            cumulativeWeights[10-i] = weightSum;
        }
    }

    /**
     * Each call asks the helper for the writable database; the helper hands back its open instance
     * and reopens it after close().
     */
    private SQLiteDatabase getDb() {
        return helper.getWritableDatabase();
    }

    /**
     * Returns 2 when this open created or upgraded the tables and 1 when they already existed; the
     * flag is cleared, so only the first call after a create reports 2. A SQLiteException is
     * logged and then rethrown.
     */
    public int openDatabase() {
        int databaseState;
        try {
            getDb();
            if (pendingCreate) {
                pendingCreate = false;
                databaseState = 2;
            } else {
                databaseState = 1;
            }
        } catch (SQLiteException ex) {
            logError("Unable to getWritableDatabase.\n" + ex.getMessage());
            throw ex;
        }
        // if get here, database successfully opened
        return databaseState;
    }

    private static String truthsTableName(int schemaVersion) {
        return "truths_" + schemaVersion;
    }

    /**
     * Tests DefaultChallenge first, then DareChallenge, and appends _modified: e.g. a
     * DareChallenge with version 24 gives dares_24_modified. A type matching neither yields null.
     */
    public static String modifiedTableName(Challenge type, int version) {
        String table = null;
        if (type instanceof DefaultChallenge)
            table = truthsTableName(version);
        else if (type instanceof DareChallenge)
            table = daresTableName(version);
        if (table != null)
            table += "_modified";
        return table;
    }

    private static String daresTableName(int schemaVersion) {
        return "dares_" + schemaVersion;
    }

    /**
     * Same type test as modifiedTableName without the suffix; a type matching neither check yields
     * null.
     */
    public static String tableName(Challenge type, int schemaVersion) {
        String table = null;
        if (type instanceof DefaultChallenge)
            table = truthsTableName(schemaVersion);
        else if (type instanceof DareChallenge)
            table = daresTableName(schemaVersion);
        return table;
    }

    /**
     * Highest challenge_id in the version-24 table for the type, floored at that type's base.
     */
    public int getMaxChallengeId(Challenge type)
    {
        return queryMaxChallengeId(type, 24);
    }

    /**
     * Reads MAX(challenge_id) and returns no less than 500000 for a DefaultChallenge or 1000000
     * for any other type: a truths table whose largest id is 500123 yields 500123, one whose ids
     * all lie below 500000 yields 500000. assignChallengeIds adds 1 to the result.
     */
    public int queryMaxChallengeId(Challenge type, int schemaVersion)
    {
        String str = String.format("SELECT MAX(%s) FROM %s", "challenge_id", tableName(type, schemaVersion));
        Cursor cursor = getDb().rawQuery(str, null);
        int i = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        int build_in_base;
        if(type instanceof DefaultChallenge)
            build_in_base = 500000;
        else
            build_in_base = 1000000;
        return Math.max(i, build_in_base);
    }

    /**
     * Removes rows that still have no challenge_id; a failure is only logged, so the caller gets
     * no signal.
     */
    public void deleteZeroIdChallenges(Challenge type, int version)
    {
        String sQl = String.format("DELETE FROM %s WHERE %s=0", tableName(type, version), "challenge_id");
        try
        {
            getDb().execSQL(sQl);
        }
        catch(SQLException e)
        {
            logError((new StringBuilder()).append("Unable to delete challenges with challenge_id 0\n").append(e.getMessage()).toString());
        }
    }

    /**
     * parse_id is bound as an argument; only the first matching row is read, and null comes back
     * when none match.
     */
    public Challenge findChallengeByParseId(Challenge type, String parseId)
    {
        String table = tableName(type, 24);
        String whereClause = String.format("%s = ?", "parse_id");
        Cursor cursor = getDb().query(table, null, whereClause, new String[] {
            parseId
        }, null, null, null);
        Challenge challenge = null;
        if(cursor.getCount() != 0 && cursor.moveToFirst())
            challenge = readChallenge(cursor);
        cursor.close();
        return challenge;
    }

    /**
     * challenge_id is UNIQUE in the version-24 schema, so at most one row matches; null when none
     * does.
     */
    public Challenge findChallengeByChallengeId(Challenge type, long challengeId)
    {
        String table = tableName(type, 24);
        String whereClause = (new StringBuilder()).append("challenge_id=").append(challengeId).toString();
        Cursor cursor = getDb().query(table, null, whereClause, null, null, null, null);
        Challenge challenge = null;
        if(cursor.getCount() != 0 && cursor.moveToFirst())
            challenge = readChallenge(cursor);
        cursor.close();
        return challenge;

    }

    /**
     * Searches dares_24 and wraps the plain Challenge from findNextChallenge as a DareChallenge;
     * null when nothing qualifies.
     */
    public DareChallenge findDare(Question questionAsking, int challengeDirtiness, int availablePlayers, boolean onlyUserInput, int gender) {
        Challenge challenge = findNextChallenge(questionAsking, daresTableName(24), challengeDirtiness, availablePlayers, onlyUserInput, gender, false);
        return challenge != null ? new DareChallenge(challenge) : null;
    }

    /**
     * Same search in truths_24, wrapped as a DefaultChallenge.
     */
    public DefaultChallenge findTruth(Question questionAsking, int challengeDirtiness, int availablePlayers, boolean onlyUserInput, int gender) {
        Challenge challenge = findNextChallenge(questionAsking, truthsTableName(24), challengeDirtiness, availablePlayers, onlyUserInput, gender, false);
        return challenge != null ? new DefaultChallenge(challenge) : null;
    }

    /**
     * Builds a WHERE clause from dirtiness, is_active, player count, gender, the optional
     * user-only flag, packs and orientation, then takes the 10 rows with the oldest last_used,
     * ties going to higher playability for the current language. Challenges already in
     * question.shownChallenges are dropped unless that empties the list; the rest are sorted by
     * weight before a biased random pick. isPreset swaps the exact dirtiness for the app's preset
     * list.
     */
    private Challenge findNextChallenge(Question question, String table, int challengeDirtiness, int availablePlayers, boolean onlyUserInput, int gender, boolean isPreset) {
        Challenge challenge = null;
        String wherePreset = "dirtiness" + "=" + challengeDirtiness;
        if (isPreset)
            wherePreset = "dirtiness" +" IN (" + app.currentPreset() + ")";
        String whereMinPeople = "min_people" + "<=" + availablePlayers;
        // Excludes the opposite gender: a player with gender 1 rules out challenges with gender 2,
        // any other player gender rules out gender 1, and challenges with gender 0 pass either
        // way.
        String whereGender = "gender" + "!=" + (gender == 1 ? 2 : 1);
        String whereUser = "";
        if (onlyUserInput)
            whereUser = " AND is_by_user=1";
        // STRAIGHT accepts orientation values 0, 1, 4 and 6, GAY 0, 2, 5 and 6, BI 0, 3, 4 and 5;
        // value 0 is accepted by all three.
        String whereOrientation = "orientation" + " IN ";
        switch (question.orientation) {
            case STRAIGHT: whereOrientation += "(0, 1, 4, 6)"; break;
            case GAY: whereOrientation += "(0, 2, 5, 6)"; break;
            case BI: whereOrientation += "(0, 3, 4, 5)"; break;
            default: break;
        }
        // The pack names are the only selection arguments and are bound to the placeholders built
        // for packs.length entries.
        String[] packs = GoodsStore.instance.getAllGoods();
        String selection = String.format("%s AND %s AND %s AND %s %s AND %s AND %s",
                wherePreset,
                "is_active=1",
                whereMinPeople,
                whereGender,
                whereUser,
                String.format("%s IN %s", "pack", GoodsStore.instance.buildPlaceholders(packs.length)),
                whereOrientation);
        // Ascending last_used puts never-used rows (0) first, and LIMIT 10 keeps the candidate
        // count within the ten entries of cumulativeWeights.
        Cursor cursor = getDb().query(table, null, selection, packs, null, null, String.format("%s,%s DESC", "last_used", getPlayabilityColumn()), String.valueOf(10));
        AppUtils.helper.debug("melnobex.fenvivik", "getNextChallenge() - " + selection);
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            ArrayList<Challenge> unfiltered = new ArrayList<>(10);
            ArrayList<Challenge> filtered = new ArrayList<>(10);
            do {
                unfiltered.add(readChallenge(cursor));
            } while (cursor.moveToNext());
            // Drops challenges already shown for this question; if every candidate was shown, all
            // of them are reused instead of returning nothing.
            for (Challenge aChallenge : unfiltered) {
                if (!question.shownChallenges.contains(aChallenge.challengeId))
                    filtered.add(aChallenge);
            }
            if (filtered.isEmpty())
                filtered.addAll(unfiltered);
            // Sorts by weight, highest first, so the largest share of the draw goes to the most
            // playable candidate.
            Collections.sort(filtered, new Comparator<Challenge>(){

                public int compare(Challenge challenge1, Challenge challenge2)
                {
                    float val1 = challenge1.weight;
                    float val2 = challenge2.weight;
                    if(val1 < val2)
                        return 1;
                    if(val1 > val2)
                        return -1;
                    else
                        return 0;
                }

            }
            );
            challenge = filtered.get(0);
            // With 3 candidates, max is cumulativeWeights[2] = 27 and rand falls in 0 to 26: 0 to
            // 9 picks index 0, 10 to 18 index 1, 19 to 26 index 2, i.e. odds of 10/27, 9/27 and
            // 8/27. Because rand is below max, the loop stops at an index inside the list.
            int max = cumulativeWeights[filtered.size()-1];
            int rand = random.nextInt(max);
            for (int i=0; i<cumulativeWeights.length; i++) {
                if (rand < cumulativeWeights[i]) {
                    challenge = filtered.get(i);
                    break;
                }
            }
        } else if (onlyUserInput) {
            if (!isPreset)
                challenge = findNextChallenge(question, table, challengeDirtiness, availablePlayers, true, gender, true);
            else
                challenge = findNextChallenge(question, table, challengeDirtiness, availablePlayers, false, gender, false);
        } else {
            logError("Unable to get next challenge.");
        }
        cursor.close();
        return challenge;
    }

    /**
     * Returns the first player row with exactly this name, or null; readPlayer may also give null
     * for a row it cannot read.
     */
    public Question findPlayerByName(String name)
    {
        Cursor cursor = getDb().query(playersTableName(24), null, "name = ?", new String[] {
            name
        }, null, null, null);
        Question question = null;
        if(cursor.moveToFirst())
            question = readPlayer(cursor);
        cursor.close();
        return question;
    }

    /**
     * Deletes by row _id, not challenge_id; true when a row was removed.
     */
    public boolean deleteChallenge(Challenge challenge) {
        String table = tableName(challenge, 24);
        return getDb().delete(table, "_id" + "=" + challenge.id, null) > 0;
    }

    /**
     * The flag on the passed object changes even when the database update fails.
     */
    public boolean deactivatePlayer(Question question) {
        question.enabled = false;
        return updatePlayer(question);
    }

    /**
     * Carries deactivations from schema version into version 24 in two steps. First the current
     * version-24 rows of built-in challenges that were inactive in the old table are saved into
     * the *_modified table; then every challenge inactive in the old table, built-in or user-made,
     * is set inactive in version 24. The first INSERT is plain, so a challenge_id already present
     * in the modified table makes it throw, which is logged and returns false before the UPDATE
     * runs.
     */
    public boolean deactivateChallenges(Challenge challenge, int version) {
        String sql = String.format("INSERT INTO %s SELECT * FROM %s WHERE %s IN " +
                "(SELECT %s FROM %s WHERE %s = 0 AND %s = 0)",
                modifiedTableName(challenge, 24),
                tableName(challenge, 24),
                "challenge_id",
                "challenge_id",
                tableName(challenge, version),
                "is_active",
                "is_by_user");
        try {
            getDb().execSQL(sql);
        } catch (SQLException ex) {
            logError(String.format("Unable to save original challenges: %s\n%s", sql, ex.getMessage()));
            return false;
        }
        sql = String.format("UPDATE %s SET %s = 0 WHERE %s IN " +
                "(SELECT %s FROM %s WHERE %s = 0)",
                tableName(challenge, 24),
                "is_active",
                "challenge_id",
                "challenge_id",
                tableName(challenge, version),
                "is_active");
        try {
            getDb().execSQL(sql);
        } catch (SQLException ex) {
            logError(String.format("Unable to merge deactivated: %s\n%s", sql, ex.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Counts rows with last_used 0, meaning never used, whose dirtiness lies in the inclusive
     * range and whose pack is among all goods; is_active is not checked. Returns -1 when the query
     * throws.
     */
    public int countUnusedChallenges(Challenge challenge, int minDirtiness, int maxDirtiness) {
        int num = -1;
        try {
            String lastUsed = String.format("%s=0", "last_used");
            String dirtiness = String.format("%s >= %s AND %s <= %s", "dirtiness", minDirtiness, "dirtiness", maxDirtiness);
            String[] packs = GoodsStore.instance.getAllGoods();
            String pack = String.format("%s AND %s AND %s", lastUsed, dirtiness, String.format("%s IN %s", "pack", GoodsStore.instance.buildPlaceholders(packs.length)));
            Cursor cursor = getDb().query(tableName(challenge, 24), new String[]{"_id"}, pack, packs, null, null, null);
            if (cursor != null && !cursor.isClosed()) {
                num = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            logError("Unable to get num unused challenges\n" + e.getMessage());
        }
        return num;
    }

    /**
     * Wraps each user-made row as a DefaultChallenge when the type argument is one, otherwise as a
     * DareChallenge; the list is empty when the query failed or found nothing.
     */
    public ArrayList<Challenge> loadUserChallenges(Challenge challenge) {
        ArrayList<Challenge> challenges = new ArrayList<>();
        Cursor cursor = queryUserChallenges(challenge);
        if (cursor != null && !cursor.isClosed()) {
            Challenge aChallenge;
            if (cursor.moveToFirst()) {
                challenges = new ArrayList<>(cursor.getCount());
                do {
                    aChallenge = readChallenge(cursor);
                    if (challenge instanceof DefaultChallenge)
                        challenges.add(new DefaultChallenge(aChallenge));
                    else
                        challenges.add(new DareChallenge(aChallenge));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return challenges;
    }

    /**
     * Same as loadUserChallenges for built-in rows (is_by_user=0).
     */
    public ArrayList<Challenge> loadBuiltInChallenges(Challenge challenge) {
        ArrayList<Challenge> challenges = new ArrayList<>();
        Cursor cursor = queryBuiltInChallenges(challenge);
        if (cursor != null && !cursor.isClosed()) {
            Challenge aChallenge;
            if (cursor.moveToFirst()) {
                challenges = new ArrayList<>(cursor.getCount());
                do {
                    aChallenge = readChallenge(cursor);
                    if (challenge instanceof DefaultChallenge)
                        challenges.add(new DefaultChallenge(aChallenge));
                    else
                        challenges.add(new DareChallenge(aChallenge));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return challenges;
    }

    /**
     * Position of the current language's playability column, used by readChallenge; it has to
     * match the column order in onCreate and the names in getPlayabilityColumn: 11 en (also the
     * fallback), 12 de, 13 es, 14 fr, 15 it, 16 zh, 17 ko. The language resource value es-rES
     * selects Spanish.
     */
    public int getPlayabilityIndex() {
        String lang = app.getResources().getString(R.string.language);
        int index = 11;
        if (lang.equals("de")) {
            index = 12;
        } else if (lang.equals("fr")) {
            index = 14;
        } else if (lang.equals("es-rES")) {
            index = 13;
        } else if (lang.equals("it")) {
            index = 15;
        } else if (lang.equals("ko")) {
            index = 17;
        } else if (lang.equals("zh")) {
            index = 16;
        }
        return index;
    }

    /**
     * Column name for the same language choice; findNextChallenge orders by it, and
     * updateChallenge and insertChallenge write weight only into it, leaving the other languages'
     * columns at their stored or default value.
     */
    public String getPlayabilityColumn() {
        String lang = app.getResources().getString(R.string.language);
        String column = "playability_en";
        if (lang.equals("de")) {
            column = "playability_de";
        } else if (lang.equals("fr")) {
            column = "playability_fr";
        } else if (lang.equals("es-rES")) {
            column = "playability_es";
        } else if (lang.equals("it")) {
            column = "playability_it";
        } else if (lang.equals("ko")) {
            column = "playability_ko";
        } else if (lang.equals("zh")) {
            column = "playability_zh";
        }
        return column;
    }

    /**
     * -1 means the query failed, as opposed to 0 for no built-in rows.
     */
    public int countBuiltInChallenges(Challenge challenge) {
        int num = -1;
        try {
            Cursor cursor = getDb().query(tableName(challenge, 24), new String[]{"_id"}, "is_by_user" + "=0", null, null, null, null);
            if (cursor != null && !cursor.isClosed()) {
                num = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            logError("Unable to get num built in challenges\n" + e.getMessage());
        }
        return num;
    }

    /**
     * Counts every row of the version-24 *_modified table for the type; -1 when the query fails.
     */
    public int countModifiedChallenges(Challenge challenge) {
        int num = -1;
        try {
            Cursor cursor = getDb().query(modifiedTableName(challenge, 24), new String[]{"_id"}, null, null, null, null, null);
            if (cursor != null && !cursor.isClosed()) {
                num = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            logError("Unable to get num modified challenges\n" + e.getMessage());
        }
        return num;
    }

    /**
     * Copies partner rows from the old schema's table into version 24; _id is left out, so the
     * copies get new ids.
     */
    public boolean mergePartnersTable(int version) {
        return mergeTables(partnersTableName(24), partnersTableName(version), "_id");
    }

    /**
     * Same copy for player rows.
     */
    public boolean mergePlayersTable(int version) {
        return mergeTables(playersTableName(24), playersTableName(version), "_id");
    }

    /**
     * sourceColumns holds the source table's columns. Only columns present in both tables are
     * copied, and idColumn is dropped so the target assigns new ids. Returns false if either table
     * cannot be read or no columns are shared. A failed INSERT is only logged and the method still
     * returns true.
     */
    public boolean mergeTables(String targetTable, String sourceTable, String idColumn) {
        String[] sourceColumns = getColumnNames(sourceTable);
        String[] newColumns = getColumnNames(targetTable);
        if (sourceColumns != null && newColumns != null) {
            // Only columns in the intersection, minus idColumn, appear on both sides of the
            // INSERT, so the column order of the two tables does not have to match.
            ArrayList<String> specificColumns = AppUtils.helper.intersect(newColumns, sourceColumns);
            specificColumns.remove(idColumn);
            if (!specificColumns.isEmpty()) {
                String sharedColumns = AppUtils.helper.join(specificColumns);
                String sql = String.format("INSERT INTO %s (%s) SELECT %s FROM %s", targetTable, sharedColumns, sharedColumns, sourceTable);
                try {
                    getDb().execSQL(sql);
                } catch (SQLException ex) {
                    logError(String.format("Unable to merge tables: %s\n%s", sql, ex.getMessage()));
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves user data from the oldVersion table into version 24 in three steps: copy user-made
     * rows, reapply edits made to built-in challenges, and carry over usage timestamps.
     * replacements maps a challenge_id to its changed columns, as built by getChallengeTableMap.
     * Returns true once the tables share columns besides _id, even when later statements fail,
     * whose errors are only logged; false when either table cannot be read.
     */
    public boolean mergeCustomChallenges(Challenge challenge, int oldVersion, HashMap<Integer, ArrayList<String>> replacements) {
        String[] sourceColumns = getColumnNames(tableName(challenge, oldVersion));
        String[] newColumns = getColumnNames(tableName(challenge, 24));
        boolean success = false;
        if (sourceColumns != null && newColumns != null) {
            ArrayList<String> specificColumns = AppUtils.helper.intersect(newColumns, sourceColumns);
            specificColumns.remove("_id");
            if (!specificColumns.isEmpty()) {
                success = true;
                String sharedColumns = AppUtils.helper.join(specificColumns);
                // Copies only user-made rows; built-in rows are not copied by this statement.
                String sql = String.format("INSERT INTO %s (%s) SELECT %s FROM %s WHERE %s=1",
                        tableName(challenge, 24),
                        sharedColumns,
                        sharedColumns,
                        tableName(challenge, oldVersion),
                        "is_by_user");
                try {
                    getDb().execSQL(sql);
                } catch (SQLException ex) {
                    logError(String.format("Unable to merge custom: %s\n%s", sql, ex.getMessage()));
                }


                // For each edited built-in challenge, the version-24 row is first saved into the
                // *_modified table; if that INSERT throws, e.g. because the challenge_id is
                // already there, the edit is skipped, so no row changes without a saved original.
                for (Integer id : replacements.keySet()) {
                    sql = String.format("INSERT INTO %s SELECT * FROM %s WHERE %s = %s",
                            modifiedTableName(challenge,24),
                            tableName(challenge, 24),
                            "challenge_id",
                            id);
                    try {
                        getDb().execSQL(sql);
                    } catch (SQLException ex) {
                        logError(String.format("Unable to save original challenge: %s\n%s", sql, ex.getMessage()));
                        continue;
                    }
                    ArrayList<String> columns = replacements.get(id);
                    StringBuilder columnsText = new StringBuilder();
                    // Only changed columns that exist in both schemas are copied, each through a
                    // subquery on the old table; e.g. 42 mapped to [description, dirtiness] sets
                    // both from the old row with challenge_id 42. When none remain, the saved
                    // original stays but no UPDATE runs.
                    for (String column : columns) {
                        if (!specificColumns.contains(column))
                            continue;
                        if (columnsText.length() > 0)
                            columnsText.append(", ");
                        columnsText.append(String.format("%s = (SELECT %s FROM %s WHERE %s=%s)", column, column, tableName(challenge, oldVersion), "challenge_id", id));
                    }
                    if (columnsText.length() == 0)
                        continue;
                    sql = String.format("UPDATE %s SET %s WHERE %s=%s",
                            tableName(challenge, 24),
                            columnsText.toString(),
                            "challenge_id",
                            id);

                    try {
                        getDb().execSQL(sql);
                    } catch (SQLException ex) {
                        logError(String.format("Unable to merge modified challenge: %s\n%s", sql, ex.getMessage()));
                    }
                }

                // Timestamp columns present in both schemas; when there are none, the usage merge
                // is skipped.
                String[] importantColumns = AppUtils.helper.intersect(specificColumns.toArray(new String[specificColumns.size()]), timestampColumns).toArray(new String[]{});
                if (importantColumns.length > 0) {
                    // Runs for old schemas above 10, or for older ones when the app asks for a
                    // legacy usage merge that has not been done yet.
                    if (oldVersion > 10 || (app.mergeLegacyUsage && !app.legacyUsageMerged)) {
                        ArrayList<String> allImportantColumns = new ArrayList<>(newColumns.length - 1);
                        ArrayList<String> sourceImportantColumns = new ArrayList<>(newColumns.length - 1);
                        String aSourceColumn;
                        // Builds the target list of every version-24 column except _id and a
                        // matching select list that takes last_used and last_modified from the old
                        // table and every other column from the version-24 row.
                        for (int i = 0; i < newColumns.length; i++) {
                            aSourceColumn = newColumns[i];
                            if (!aSourceColumn.equals("_id")) {
                                allImportantColumns.add(aSourceColumn);
                                if (!AppUtils.helper.contains(importantColumns, aSourceColumn))
                                    sourceImportantColumns.add(String.format("%s.%s", tableName(challenge, 24), aSourceColumn));
                                else
                                    sourceImportantColumns.add(String.format("%s.%s", tableName(challenge, oldVersion), aSourceColumn));
                            }
                        }
                        // REPLACE meets the UNIQUE challenge_id, so each matched version-24 row is
                        // deleted and the merged row inserted; only rows present in both tables
                        // are rewritten, and they receive new _id values.
                        sql = String.format("REPLACE INTO %s (%s) SELECT %s FROM %s INNER JOIN %s ON %s.challenge_id = %s.challenge_id",
                                tableName(challenge, 24),
                                AppUtils.helper.join(allImportantColumns),
                                AppUtils.helper.join(sourceImportantColumns),
                                tableName(challenge, oldVersion),
                                tableName(challenge, 24),
                                tableName(challenge, oldVersion),
                                tableName(challenge, 24)
                        );
                        try {
                            getDb().execSQL(sql);
                        } catch (SQLException ex) {
                            logError(String.format("Unable to merge last_used: %s\n%s", sql, ex.getMessage()));
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * LIMIT 1 keeps the read small, and column names come from the cursor even for an empty table.
     * null means the table could not be queried, e.g. it does not exist, and the merge methods
     * then return false.
     */
    private String[] getColumnNames(String table) {
        String[] columns;
        try {
            Cursor cursor = getDb().query(table, null, null, null, null, null, null, String.valueOf(1));
            columns = cursor.getColumnNames();
            cursor.close();
        } catch (Exception e) {
            logError(String.format("Error while getting column names of %s:\n%s", table, e.getMessage()));
            columns = null;
        }
        return columns;
    }

    /**
     * Versions 1 to 3 compare basicColumns and 4 to 6 mediumColumns; 7 to 11 and any version
     * outside 1 to 11, including 0, use fullColumns.
     */
    private String[] getColumnsFor(int version) {
        String[] columns;
        if (version >= 7 && version <= 11)
            columns = fullColumns;
        else if (version >= 4 && version <= 6)
            columns = mediumColumns;
        else if (version >= 1 && version <= 3)
            columns = basicColumns;
        else
            columns = fullColumns;
        return columns;
    }

    /**
     * Finds built-in challenges edited under schema version by comparing each listed column of the
     * old *_modified table, which holds originals, with the old main table, then inverts the
     * per-column id lists into challenge_id to changed columns. E.g. if row 42 differs in
     * description and dirtiness, the map holds 42 with [description, dirtiness], in HashMap
     * iteration order. A failing query is logged and adds no ids.
     */
    public HashMap<Integer, ArrayList<String>> getChallengeTableMap(Challenge challenge, int version) {
        String sql;
        String[] columns = getColumnsFor(version);
        HashMap<String, ArrayList<Integer>> hashMap = new HashMap<>();
        Cursor cursor;
        for (String aColumn : columns) {
            sql = String.format(
                    "SELECT %s.%s FROM %s INNER JOIN %s ON %s.%s = %s.%s WHERE %s.%s != %s.%s",
                    modifiedTableName(challenge, version),
                    "challenge_id",
                    modifiedTableName(challenge, version),
                    tableName(challenge, version),
                    tableName(challenge, version),
                    "challenge_id",
                    modifiedTableName(challenge, version),
                    "challenge_id",
                    tableName(challenge, version),
                    aColumn,
                    modifiedTableName(challenge, version),
                    aColumn
            );
            // Reset each pass so a failed query leaves null instead of the previous column's
            // closed cursor.
            cursor = null;
            try {
                cursor = getDb().rawQuery(sql, null);
            } catch (Exception e) {
                logError(String.format("Error executing query: %s", sql));
            }
            ArrayList<Integer> tableList = new ArrayList<>();
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    do {
                        tableList.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            hashMap.put(aColumn, tableList);
        }
        HashMap<Integer, ArrayList<String>> returnHashMap = new HashMap<>();
        for (String aColumn : hashMap.keySet()) {
            for (Integer anId : hashMap.get(aColumn)) {
                if (!returnHashMap.containsKey(anId))
                    returnHashMap.put(anId, new ArrayList<String>());
                returnHashMap.get(anId).add(aColumn);
            }
        }
        return returnHashMap;
    }

    private static String playersTableName(int schemaVersion) {
        return "players_" + schemaVersion;
    }

    private static String partnersTableName(int schemaVersion) {
        return "partners_" + schemaVersion;
    }

    public String getLog() {
        return errorLog.toString();
    }

    public boolean hasErrors() {
        return this.errorLog.length() > 0;
    }

    /**
     * Each message is appended with a trailing newline and kept for the life of this object; most
     * callers include the SQL text or exception message verbatim.
     */
    public void logError(String message) {
        errorLog.append(message + "\n");
    }

    /**
     * Gives every row with challenge_id 0 in schema version a new id, in _id order. The maximum is
     * queried again per row, so ids run consecutively: with no truths ids above the base, the
     * first row gets 500001 and the next 500002. Returns false if the query or any update throws;
     * later rows are still processed after a failed update.
     */
    public boolean assignChallengeIds(Challenge challenge, int version) {
        boolean success = true;
        Cursor cursor = null;
        try {
            cursor = getDb().query(tableName(challenge, version), new String[]{"_id"}, String.format("%s = 0", "challenge_id"), null, null, null, "_id");
        } catch (Exception e) {
            logError("Unable to get custom challenges\n" + e.getMessage());
            success = false;
        }
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    ContentValues values = new ContentValues();
                    values.put("challenge_id", queryMaxChallengeId(challenge, version) + 1);
                    try {
                        getDb().update(tableName(challenge, version), values, String.format("%s = %s", "_id", id), null);
                    } catch (Exception e) {
                        logError("Unable to assign challenge_id to custom challenge\n" + e.getMessage());
                        success = false;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return success;
    }

    /**
     * Has to be paired with commitTransaction, which ends it; savePlayers does this in batches.
     */
    public void beginTransaction()
    {
        getDb().beginTransaction();
    }

    /**
     * Closes the shared database; a later getDb call reopens it through the helper.
     */
    public void close()
    {
        getDb().close();
    }


    /**
     * The add* builders share one convention: a null builder passes through as null, a null result
     * means no row can match, and an unchanged builder means no restriction. Here the three flags
     * select gender values 0, 1 and 2 in that order; all three add nothing, none gives null, and
     * e.g. (true, false, true) appends (gender=0 OR gender=2).
     */
    private StringBuilder addGenderFilter(StringBuilder builder, boolean male, boolean female, boolean other, String columnName) {
        if (builder == null)
            return builder;
        StringBuilder result;
        if (!male && !female && !other)
            result = null;
        else if (male && female && other)
            result = builder;
        else {
            if (builder.length() > 0)
                builder.append(" AND ");
            StringBuilder inBuilder = new StringBuilder(32);
            if (male)
                inBuilder.append(columnName + "=0");
            if (female) {
                if (inBuilder.length() > 0)
                    inBuilder.append(" OR ");
                inBuilder.append(columnName + "=1");
            }
            if (other) {
                if (inBuilder.length() > 0)
                    inBuilder.append(" OR ");
                inBuilder.append(columnName + "=2");
            }
            result = builder.append("(" + inBuilder.toString() + ")");
        }
        return result;
    }

    /**
     * Each set flag contributes the strings of its array; duplicates are removed by exact string
     * and the rest are joined inside IN (...). All three flags add nothing; none gives null.
     */
    private StringBuilder addOrientationFilter(StringBuilder builder, boolean straight, boolean gay, boolean bi, String columnName, String[] straightValues, String[] gayValues, String[] biValues) {
        if (builder == null)
            return builder;
        StringBuilder result;
        if (!straight && !gay && !bi)
            result = null;
        else if (straight && gay && bi)
            result = builder;
        else {
            if (builder.length() > 0)
                builder.append(" AND ");
            ArrayList<String> orientations = new ArrayList<>();
            if (straight)
                orientations.addAll(Arrays.asList(straightValues));
            if (gay)
                orientations.addAll(Arrays.asList(gayValues));
            if (bi)
                orientations.addAll(Arrays.asList(biValues));
            String[] unique = AppUtils.helper.unique(orientations.toArray(new String[orientations.size()]));
            result = builder.append(String.format("(%s IN (%s))", columnName, AppUtils.helper.joinArray(unique)));
        }
        return result;
    }

    /**
     * A range equal to the defaults adds nothing; otherwise low 2 and high 4 append (dirtiness>=2
     * AND dirtiness<=4), both ends inclusive.
     */
    private StringBuilder addDirtinessRange(StringBuilder builder, int low, int high, int minDefault, int maxDefault, String columnName) {
        if (builder == null)
            return builder;
        StringBuilder result;
        if (low == minDefault && high == maxDefault)
            result = builder;
        else {
            if (builder.length() > 0)
                builder.append(" AND ");
            result = builder.append("(" + columnName + ">=" + low + " AND " + columnName + "<=" + high + ")");
        }
        return result;
    }

    /**
     * Appends the operator and a pack IN clause with one placeholder per pack, without checking
     * whether the builder is empty. With no packs, AND gives null, so nothing matches, and OR
     * leaves the builder as it is.
     */
    private StringBuilder addPackFilter(StringBuilder builder, String operator, String[] packs) {
        if (builder == null)
            return builder;
        StringBuilder result;
        if (packs.length > 0)
            result = builder.append(String.format(" %s (%s IN %s)", operator, "pack", GoodsStore.instance.buildPlaceholders(packs.length)));
        else
            result = operator.equals("AND") ? null : builder;
        return result;
    }

    /**
     * Exactly one flag true appends (column=1) or (column=0); both true adds nothing; both false
     * gives null.
     */
    private StringBuilder addBooleanFlag(StringBuilder builder, boolean includeTrue, boolean includeFalse, String columnName) {
        if (builder == null)
            return builder;
        StringBuilder result;
        if (includeTrue ^ includeFalse) {
            if (builder.length() > 0)
                builder.append(" AND ");
            result = builder.append(includeTrue ? "(" + columnName + "=1)" : "(" + columnName + "=0)");
        } else if (includeTrue || includeFalse)
            result = builder;
        else
            result = null;
        return result;
    }

    /**
     * Adds the source and pack condition, wrapped in AND ( ... ) when earlier filters exist, and
     * returns the pack names to bind, or null when nothing can match. Built-in choices without
     * mine require is_by_user=0 AND a pack from the chosen goods; mine alone requires is_by_user=1
     * AND any known pack; mine with built-in or purchased uses OR, so user rows match whatever
     * their pack.
     */
    private String[] addUserFilter(StringBuilder builder) {
        if (builder == null)
            return null;
        boolean hasContent = builder.length() > 0;
        String packs[] = null;
        if (hasContent)
            builder.append(" AND (");
        // With every source switched off, null comes back before the parenthesis is closed;
        // getViewChallenges then discards the builder.
        if (!app.filterMine && !app.filterBuiltIn && !app.filterPurchased)
            return null;
        if (!app.filterMine && !app.filterBuiltIn && app.filterPurchased) {
            builder.append(String.format("(%s=0)", "is_by_user"));
            packs = GoodsStore.instance.getPurchasedGoods();
            builder = addPackFilter(builder, "AND", packs);
        } else if (!app.filterMine && app.filterBuiltIn && !app.filterPurchased) {
            builder.append(String.format("(%s=0)", "is_by_user"));
            packs = GoodsStore.instance.getGoods();
            builder = addPackFilter(builder, "AND", packs);
        } else if (!app.filterMine && app.filterBuiltIn && app.filterPurchased) {
            builder.append(String.format("(%s=0)", "is_by_user"));
            packs = GoodsStore.instance.getAllGoods();
            builder = addPackFilter(builder, "AND", packs);
        } else if (app.filterMine && !app.filterBuiltIn && !app.filterPurchased) {
            builder.append(String.format("(%s=1)", "is_by_user"));
            packs = GoodsStore.instance.getAllGoods();
            builder = addPackFilter(builder, "AND", packs);
        } else if (app.filterMine && !app.filterBuiltIn && app.filterPurchased) {
            builder.append(String.format("(%s=1)", "is_by_user"));
            packs = GoodsStore.instance.getPurchasedGoods();
            builder = addPackFilter(builder, "OR", packs);
        } else if (app.filterMine && app.filterBuiltIn && !app.filterPurchased) {
            builder.append(String.format("(%s=1)", "is_by_user"));
            packs = GoodsStore.instance.getGoods();
            builder = addPackFilter(builder, "OR", packs);
        } else if (app.filterMine && app.filterBuiltIn && app.filterPurchased) {
            builder.append(String.format("(%s=1)", "is_by_user"));
            packs = GoodsStore.instance.getAllGoods();
            builder = addPackFilter(builder, "OR", packs);
        }
        if(builder != null) {
            if(hasContent)
                builder.append(") ");
            return packs;
        } else {
            return null;
        }
    }

    /**
     * Applies the app's list filters in a fixed order: active flag, dirtiness (defaults 1 to 6),
     * gender, orientation, then source and packs. Any step giving null turns the clause into _id=1
     * AND _id=2, which matches no row. Rows are ordered by description, and the caller has to
     * close the returned cursor.
     */
    public Cursor getViewChallenges(Challenge challenge) {
        StringBuilder wherePackBuilder;
        Cursor cursor;
        wherePackBuilder = new StringBuilder(128);
        wherePackBuilder = addBooleanFlag(wherePackBuilder, app.filterActive, app.filterInactive, "is_active");
        wherePackBuilder = addDirtinessRange(wherePackBuilder, app.filterMinDirtiness, app.filterMaxDirtiness, 1, 6, "dirtiness");
        wherePackBuilder = addGenderFilter(wherePackBuilder, app.filterAnyGender, app.filterMale, app.filterFemale, "gender");
        wherePackBuilder = addOrientationFilter(wherePackBuilder,
                app.filterStraight,
                app.filterGay,
                app.filterBi,
                "orientation",
                new String[] {"0, 1, 4, 6"},
                new String[] {"2, 5"},
                new String[] {"3"});
        String userPackFilter[] = addUserFilter(wherePackBuilder);
        if(userPackFilter == null)
            wherePackBuilder = null;
        String whereClause;
        if(wherePackBuilder != null)
            whereClause = wherePackBuilder.toString();
        else
            whereClause = "_id=1 AND _id=2";
        // whereArgs feeds only the debug print; the query binds userPackFilter, which is null
        // exactly when the no-match clause is used.
        String whereArgs[] = null;
        if(wherePackBuilder != null)
            whereArgs = userPackFilter;
        cursor = getDb().query(tableName(challenge, 24), null, whereClause, userPackFilter, null, null, "description");
        System.out.println((new StringBuilder()).append("getViewChallenges() - ").append(whereClause).append(Arrays.toString(whereArgs)).toString());
        return cursor;
    }

    /**
     * Loads active players keyed by name, so a later row with a repeated name replaces an earlier
     * one, and rows readPlayer cannot read are skipped. Partner links are then resolved by name,
     * and only partners that are themselves loaded active players get attached.
     */
    public HashMap<String, Question> loadPlayers()
    {
        HashMap<String, Question> hashMap;
        Cursor cursor;
        hashMap = new HashMap<String, Question>();
        String table = playersTableName(24);
        cursor = getDb().query(table, null, "is_active=1", null, null, null, null);
        if(cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    Question player = readPlayer(cursor);
                    if (player != null)
                        hashMap.put(player.name, player);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        for (Question person : hashMap.values()) {
            String[] whereArgs = {person.name};
            Cursor cursor1 = getDb().query(partnersTableName(24), null, "player_name=?", whereArgs, null, null, null);
            if (cursor1 != null && !cursor1.isClosed()) {
                if (cursor1.moveToFirst()) {
                    do {
                        // Column 2 is partner_name in the partners table layout.
                        Question partner = hashMap.get(cursor1.getString(2));
                        if (partner != null)
                            person.partners.add(partner);
                    } while (cursor1.moveToNext());
                }
                cursor1.close();
            }
        }
        return hashMap;
    }

    /**
     * Rewrites only the partner links: all rows are deleted before any batch transaction begins,
     * then each player and partner pair is inserted in transactions of up to 50 rows, so 120 pairs
     * commit as 50, 50 and 20. Player rows are not written here.
     */
    public void savePlayers(Collection<Question> players) {
        int rows = 0;
        getDb().delete(partnersTableName(24), null, null);
        for (Question player : players) {
            for (Question partner : player.partners) {
                ContentValues values = new ContentValues();
                values.put("player_name", player.name);
                values.put("partner_name", partner.name);
                if (rows == 0)
                    beginTransaction();
                getDb().insert(partnersTableName(24), null, values);
                rows++;
                if (rows >= 50) {
                    commitTransaction();
                    rows = 0;
                }
            }
        }
        if (rows > 0)
            commitTransaction();
    }

    /**
     * Updates by _id and, for a built-in challenge, first keeps its original in the *_modified
     * table.
     */
    public boolean saveChallenge(Challenge challenge)
    {
        return updateChallenge(challenge, true);
    }

    /**
     * The caller owns the cursor and has to close it; null when the query throws.
     */
    public Cursor queryUserChallenges(Challenge challenge) {
        Cursor cursor;
        try {
            cursor = getDb().query(tableName(challenge, 24), null, "is_by_user=1", null, null, null, null);

        } catch(Exception ex) {
            cursor = null;
            logError("Unable to get my challenges\n" + ex.getMessage());
        }
        return cursor;
    }

    /**
     * Built-in counterpart, with the same null-on-failure rule.
     */
    public Cursor queryBuiltInChallenges(Challenge challenge) {
        Cursor cursor;
        try {
            cursor = getDb().query(tableName(challenge, 24), null, "is_by_user=0", null, null, null, null);
        } catch(Exception ex) {
            cursor = null;
            this.logError("Unable to get my challenges\n" + ex.getMessage());
        }
        return cursor;
    }

    /**
     * -1 when the query failed, otherwise the number of user-made rows.
     */
    public int countUserChallenges(Challenge challenge) {
        int num = -1;
        Cursor cursor = queryUserChallenges(challenge);
        if (cursor != null) {
            num = cursor.getCount();
            cursor.close();
        }
        return num;
    }

    /**
     * A miss is logged as an error in addition to returning null.
     */
    public Challenge findChallengeById(Challenge challenge, long id) { // select by id (rowid)
        String table = tableName(challenge, 24);
        String whereClause = "_id" + "=" + id;
        Cursor cursor = getDb().query(table, null, whereClause, null, null, null, null);
        Challenge result = null;
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            result = readChallenge(cursor);
        } else {
            logError(String.format("Could not find challenge with id %d from %s", id, table));
        }
        cursor.close();
        return result;
    }

    /**
     * Stamps the in-memory challenge with the current time before writing, so the object changes
     * even when no row has its _id; last_used holds epoch milliseconds, and 0 means never used.
     */
    public boolean updateLastUsed(Challenge challenge) { // update lastUsed columns
        challenge.lastUsed = new Date();
        ContentValues values = new ContentValues();
        values.put("last_used", challenge.lastUsed.getTime());
        String table = tableName(challenge, 24);
        boolean success;
        if (getDb().update(table, values, "_id" + "=" + challenge.id, null) > 0)
            success = true;
        else
            success = false;
        if (!success)
            logError(String.format("Unable to update lastUsed date to %d for challenge %s", challenge.lastUsed.getTime(), challenge));
        return success;
    }

    /**
     * For a built-in challenge, INSERT OR IGNORE saves the current row into the *_modified table
     * only on the first edit, because challenge_id is UNIQUE there, so later edits keep that first
     * original; if saving throws, nothing is updated. All fields are then written by _id, weight
     * only into the current language's column, and lastUsed and lastModified have to be non-null.
     */
    public boolean updateChallenge(Challenge challenge, boolean shouldSaveOriginal) {
        if (!challenge.isCustom && shouldSaveOriginal) {
            String sql = String.format("INSERT OR IGNORE INTO %s SELECT * FROM %s WHERE %s = %s",
                    modifiedTableName(challenge,24),
                    tableName(challenge, 24),
                    "challenge_id",
                    challenge.challengeId);
            try {
                getDb().execSQL(sql);
            } catch (SQLException ex) {
                logError("Unable to save original to modified table:\n" + ex.getMessage());
                return false;
            }
        }
        boolean updated;
        ContentValues values = new ContentValues();
        values.put("description", challenge.description);
        values.put("dirtiness", challenge.dirtiness);
        values.put("min_people", challenge.minPeople);
        values.put("gender", challenge.gender);
        values.put("last_used", challenge.lastUsed.getTime());
        values.put("is_by_user", challenge.isCustom ? 1 : 0);
        values.put("is_active", challenge.isActive ? 1 : 0);
        values.put("challenge_id", challenge.challengeId);
        values.put("pack", challenge.pack);
        values.put("orientation", challenge.orientation);
        values.put(getPlayabilityColumn(), challenge.weight);
        values.put("parse_id", challenge.parseId);
        values.put("last_modified", challenge.lastModified.getTime());
        String table = tableName(challenge, 24);
        String where = "_id" + "=" + challenge.id;
        if (getDb().update(table, values, where, null) > 0)
            updated = true;
        else
            updated = false;
        if (!updated)
            logError("Unable to update challenge to " + challenge);
        return updated;
    }

    /**
     * Matches the row by questionId, which holds the players table _id; orientation has to be
     * non-null because its enum name is stored.
     */
    public boolean updatePlayer(Question question) {
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put("name", question.name);
        // Player rows reuse Question fields: lastUsed is stored as
        // contact_id. readPlayer reads it back the same way.
        values.put("gender", question.gender);
        values.put("contact_id", question.lastUsed);
        values.put("is_active", question.enabled ? 1 : 0);
        values.put("bitmapUri", question.imagePath == null ? "" : question.imagePath);
        values.put("orientation", question.orientation.toString());
        String table = playersTableName(24);
        String where = "_id" + "=" + question.questionId;
        if (getDb().update(table, values, where, null) > 0)
            success = true;
        if (!success)
            logError("Unable to update player: " + question);
        return success;
    }

    /**
     * Writes the same fields as updateChallenge as a new row with a table-assigned _id; a
     * duplicate challenge_id makes insert return -1, which is logged and returned as false.
     */
    public boolean insertChallenge(Challenge challenge) {
        ContentValues values = new ContentValues();
        values.put("description", challenge.description);
        values.put("dirtiness", challenge.dirtiness);
        values.put("min_people", challenge.minPeople);
        values.put("gender", challenge.gender);
        values.put("last_used", challenge.lastUsed.getTime());
        values.put("is_by_user", challenge.isCustom ? 1 : 0);
        values.put("is_active", challenge.isActive ? 1 : 0);
        values.put("challenge_id", challenge.challengeId);
        values.put("pack", challenge.pack);
        values.put("orientation", challenge.orientation);
        values.put(getPlayabilityColumn(), challenge.weight);
        values.put("parse_id", challenge.parseId);
        values.put("last_modified", challenge.lastModified.getTime());
        String table = tableName(challenge, 24);
        boolean success;
        if (getDb().insert(table, null, values) != -1)
            success = true;
        else
            success = false;
        if (!success)
            logError("Unable to insert challenge: " + challenge);
        return success;
    }

    /**
     * questionId receives the new row id, or -1 on failure, so the object is changed either way.
     */
    public boolean insertPlayer(Question question) {
        boolean success;
        ContentValues values = new ContentValues();
        values.put("name", question.name);
        values.put("gender", question.gender);
        values.put("contact_id", question.lastUsed);
        values.put("is_active", question.enabled ? 1 : 0);
        values.put("bitmapUri", question.imagePath == null ? "" : question.imagePath);
        values.put("orientation", question.orientation.toString());
        String table = playersTableName(24);
        question.questionId = getDb().insert(table, null, values);
        if (question.questionId == -1) {
            success = false;
        } else {
            success = true;
        }
        if (!success) {
            logError("Unable to insert player: " + question);
        }
        return success;
    }

    /**
     * Reads by position in players table order: _id, name, gender, contact_id into lastUsed,
     * is_active, bitmapUri, orientation.
     */
    private Question readPlayer(Cursor cursor) {
        Question question = new Question("", Question.TYPE_TRUTH.intValue());
        try {
            question.questionId = cursor.getLong(0);

            question.name = cursor.getString(1);
            question.gender = cursor.getInt(2);
            question.lastUsed = cursor.getLong(3);
            question.enabled = cursor.getInt(4) > 0;
            question.imagePath = cursor.getString(5);

            // An unknown orientation name falls back to STRAIGHT instead of failing the whole row.
            try {
                question.orientation = Question.Orientation.valueOf(cursor.getString(6));
            } catch (IllegalArgumentException ex) {
                question.orientation = Question.Orientation.STRAIGHT;
            }
            return question;
        } catch (Exception ex) {
            question = null;
        }
        return question;
    }

    /**
     * Reads by position, so the cursor has to carry every column in the order onCreate defines, as
     * a query with a null projection does; the weight comes from the current language's column,
     * e.g. index 12 for de.
     */
    public Challenge readChallenge(Cursor cursor) {
        Challenge challenge;
        int id = cursor.getInt(0);
        String description = cursor.getString(1);
        int dirtiness = cursor.getInt(2);
        int minPeople = cursor.getInt(6);
        int gender = cursor.getInt(7);
        long dateUsed = cursor.getLong(3);
        int custom = cursor.getInt(4);
        int active = cursor.getInt(5);
        int challengeId = cursor.getInt(8);
        String pack = cursor.getString(9);
        int orientation = cursor.getInt(10);
        float weight = cursor.getFloat(getPlayabilityIndex());
        String parseId = cursor.getString(18);
        long lastModified = cursor.getLong(19);
        challenge = new Challenge(id, description, dirtiness, minPeople, gender, new Date(dateUsed),
                custom > 0, active > 0, challengeId, pack, orientation, weight, parseId, new Date(lastModified));
        return challenge;
    }

    /**
     * Deletes every row of the version-24 table for the type, user-made ones included; the
     * *_modified table is left untouched.
     */
    public boolean clearTable(Challenge challenge) {
        boolean success = true;
        String sql = String.format("DELETE FROM %s", tableName(challenge, 24));
        try {
            getDb().execSQL(sql);
        } catch (SQLException ex) {
            logError("Unable to clear table during repopulate:\n" + ex.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * Marks the transaction opened by beginTransaction as successful and ends it in finally either
     * way; if marking fails, endTransaction rolls the batch back.
     */
    public void commitTransaction() {
        try {
            getDb().setTransactionSuccessful();
        } catch(Exception ex) {
            logError("Unable to set transaction success.");
        } finally {
            getDb().endTransaction();
        }
    }

}
