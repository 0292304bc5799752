/*
 * Holds one challenge as public mutable fields, with a reset to fixed defaults, JSON export, a
 * copy constructor and equality based on its identifying fields. ChallengeReader fills these
 * fields in place from text, and toJson writes a subset of them under ExportChallenges keys.
 */
package com.melnobex.library.fenvivik;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Challenge {
    public long id;
    public String description;
    public int dirtiness;
    public int minPeople;
    public int gender;
    public Date lastUsed;
    public boolean isCustom;
    public boolean isActive;
    public long challengeId;
    public String pack;
    public int orientation;
    public float weight;
    public String parseId;
    public Date lastModified;

    public Challenge(long ID, String desc, int dirty, int minPlayer, int gender, Date lastPlayed, boolean isCustomChallange,
                     boolean isActiveChallange, long challengeId, String pack, int orientation, float weight, String parseId,
                     Date lastModified) {
        this.id = ID;
        this.description = desc;
        this.dirtiness = dirty;
        this.minPeople = minPlayer;
        this.gender = gender;
        this.lastUsed = lastPlayed;
        this.isCustom = isCustomChallange;
        this.isActive = isActiveChallange;
        this.challengeId = challengeId;
        this.pack = pack;
        this.orientation = orientation;
        this.weight = weight;
        this.parseId = parseId;
        this.lastModified = lastModified;
    }

    /**
     * Assigns the same defaults that DefaultChallenge.createDefault uses, except that weight is
     * left unchanged.
     */
    public void reset() {
        id = 1;
        description = "";
        dirtiness = 1;
        minPeople = 2;
        gender = 0;
        lastUsed = new Date(0);
        isCustom = false;
        isActive = true;
        challengeId = 0;
        pack = "";
        orientation = 0;
        parseId = "";
        lastModified = new Date(0);
    }

    /**
     * Writes eight fields; id, pack, weight, isCustom and both dates are not exported. If any put
     * fails it returns null instead of a partial object.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(ExportChallenges.KEY_DESC, description);
            jsonObject.put(ExportChallenges.KEY_DIRTY, dirtiness);
            jsonObject.put(ExportChallenges.KEY_MIN_PLAYERS, minPeople);
            jsonObject.put(ExportChallenges.KEY_GENDER, gender);
            jsonObject.put(ExportChallenges.KEY_CHALLENGE_ID, challengeId);
            jsonObject.put(ExportChallenges.KEY_ORIENTATION, orientation);
            jsonObject.put(ExportChallenges.KEY_PARSE_ID, parseId);
            jsonObject.put(ExportChallenges.KEY_IS_ACTIVE, isActive);

            return jsonObject;

        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Compares id, description, dirtiness, minPeople, gender and challengeId only, so two
     * challenges that differ only in pack, weight, flags, parseId or dates are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Challenge) {
            Challenge c = (Challenge) o;

            if (id != c.id)
                return false;
            if (!description.equals(c.description))
                return false;
            if (dirtiness != c.dirtiness)
                return false;
            if (minPeople != c.minPeople)
                return false;
            if (gender != c.gender)
                return false;
            if (challengeId != c.challengeId)
                return false;

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal challenges share a hash code.
        return Objects.hash(id, description, dirtiness, minPeople, gender, challengeId);
    }

    /**
     * Copies field by field. The copy shares the source's Date and String references, so changing
     * a copied Date in place changes both.
     */
    public Challenge(Challenge challenge) {
        this(challenge.id, challenge.description, challenge.dirtiness, challenge.minPeople, challenge.gender, challenge.lastUsed,
                challenge.isCustom, challenge.isActive, challenge.challengeId, challenge.pack, challenge.orientation, challenge.weight,
                challenge.parseId, challenge.lastModified);
    }

    @Override
    public String toString() {
        // Builds a multi-line dump that starts with a newline; isCustom and weight are left out.
        String s = "";

        s += "\nid: " + id;
        s += "\nchallenge id: " + challengeId;
        s += "\ndescription: " + description;
        s += "\ndirtiness: " + dirtiness;
        s += "\nmin_people: " + minPeople;
        s += "\ngender: " + gender;
        s += "\nlast_used: " + lastUsed;
        s += "\nis_active: " + isActive;
        s += "\npack: " + pack;
        s += "\norientation: " + orientation;
        s += "\nparse_id: " + parseId;
        s += "\nlast_modified: " + lastModified;

        return s;
    }
}
