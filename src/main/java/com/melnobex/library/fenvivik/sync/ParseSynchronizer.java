/*
 * Runs a resumable, step-by-step sync against Parse as a state machine; subclasses supply the
 * storage keys and the load, fetch, apply and push steps. startSync refuses to start while a run
 * is in progress, or while the last success is younger than daysMargin days unless override is
 * set. runNextStep then notifies listeners, runs the hook for the current state, advances and
 * recurses. The fetch step may finish on a background task: state 3 halts the chain until that
 * task calls advanceState and runNextStep itself. A successful run stores its time in the "sync"
 * preferences under the subclass timestamp key, and listeners are dropped at the end of every run.
 */
package com.melnobex.library.fenvivik.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.utils.utils.AppUtils;
import com.utils.utils.RemoteSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base class for step-by-step syncs with a Parse database.
 * States: 0 init, 1 loading local data, 2 fetching remote data,
 * 3 waiting for remote data, 4 applying remote data, 5 pushing local data,
 * 6 done, 7 error.
 */
public abstract class ParseSynchronizer {
	
	/**
	 * Minimum number of days between non-forced syncs; stays 1 when the remote setting is missing
	 * or not an integer.
	 */
	protected int daysMargin = 1;
    protected int state = 0;
    protected ArrayList<SyncListener> listeners = new ArrayList<SyncListener>();
    protected Context context;
    
    protected ParseSynchronizer(Context context) {
        this.context = context;
        
        // getDaysMarginKey runs here during construction, before subclass fields are assigned, so
        // implementations must not depend on them.
        String daysMarginString = RemoteSettings.instance.getSetting(getDaysMarginKey());
        if(daysMarginString != null) {
            try {
                daysMargin = Integer.valueOf(daysMarginString);
                AppUtils.helper.log("melnobex.fenvivik", String.format("[%s] %s = %s", 
                        getClass().getSimpleName(), getDaysMarginKey(), daysMargin));
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            AppUtils.helper.log("melnobex.fenvivik", String.format("[%s] %s not set", 
                    getClass().getSimpleName(), getDaysMarginKey()));
        }
    }
    
    private Date getLastSyncDate() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "sync", Context.MODE_PRIVATE);
        // With no stored time this is 0, the epoch, so the first sync is always due.
        long lastSyncTime = sharedPref.getLong(getTimestampKey(), 0);
        return new Date(lastSyncTime);
    }
    
    private boolean isSyncDue() {
        
        Date now = new Date();
        Date lastSync = getLastSyncDate();
        
        // For daysMargin 1 this is 86,400,000 ms; a last sync at midnight makes the next one due
        // only after the following midnight.
        long daysInMillis = daysMargin * 24 * 60 * 60 * 1000L;
        Date nextSync = new Date(lastSync.getTime() + daysInMillis);
        
        boolean syncDue = now.after(nextSync);
        
        AppUtils.helper.log("melnobex.fenvivik", String.format("[%s] Last sync done at %s, "
                + "next sync date is %s, isSyncDue=%s", 
                this.getClass().getSimpleName(), lastSync.toGMTString(), nextSync.toGMTString(), syncDue));
        
        return syncDue;
    }
    
    private void notifyListeners() {
        for(SyncListener listener : listeners) {
            // Every listener gets the state before the step for that state runs, including 0 at
            // the start and 6 or 7 at the end.
            listener.onStateChanged(this, state);
        }
    }
    
    private void saveSyncDate() {
        Date now = new Date();
        
        SharedPreferences sharedPref = context.getSharedPreferences(
                "sync", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(getTimestampKey(), now.getTime());
        // commit writes synchronously, so the timestamp is stored before the listeners are
        // cleared.
        editor.commit();
        
        AppUtils.helper.log("melnobex.fenvivik", String.format("[%s] Sync done at %s. Saved in %s", 
                getClass().getSimpleName(), now.toGMTString(), getTimestampKey()));
    }
    
    public void addListener(SyncListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Moves through 0 to 6 in order; 6 and 7 both lead to 7, so advancing after a finished or
     * failed run yields the error state.
     */
    protected void advanceState() {
        switch(state) {
            case 0:
                state = 1;
                break;
            case 1:
                state = 2;
                break;
            case 2:
                state = 3;
                break;
            case 3:
                state = 4;
                break;
            case 4:
                state = 5;
                break;
            case 5:
                state = 6;
                break;
            default:
                state = 7;
                break;
        }
    }
    
    /**
     * Matches rows whose "user" or "pUser" field points at the given user.
     */
    protected ParseQuery<ParseObject> buildUserQuery(String className, ParseUser user) {
        ParseQuery<ParseObject> query1 = new ParseQuery<ParseObject>(className);
        query1.whereEqualTo("user", user);
        
        ParseQuery<ParseObject> query2 = new ParseQuery<ParseObject>(className);
        query2.whereEqualTo("pUser", user);
        
        List<ParseQuery<ParseObject>> list = new ArrayList<ParseQuery<ParseObject>>();
        list.add(query1);
        list.add(query2);
        
        return ParseQuery.or(list);
    }
    
    public boolean sync(ParseUser user) {
        return startSync(user, false);
    }
    
    public boolean startSync(ParseUser user, boolean override) {
        // States 1 to 5 mean a run is active; true is returned without starting another.
        switch(state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                AppUtils.helper.log("melnobex.fenvivik", String.format("[%s] Already syncing", 
                        getClass().getSimpleName()));
                return true;
        }
        // override skips both this age check and the completed-run check below.
        if(!isSyncDue() && !override) {
            AppUtils.helper.log("melnobex.fenvivik", String.format("[%s] Last sync hasn't expired yet", 
                    getClass().getSimpleName()));
            return false;
        }
        if(state == 6 && !override) {
            AppUtils.helper.log("melnobex.fenvivik", String.format("[%s] Already synced", 
                    getClass().getSimpleName()));
            return false;
        }
        
        // Reset to 0 so that the first runNextStep only notifies listeners and then advances to 1.
        state = 0;
        runNextStep(user);
        return true;        
    }
    
    protected void runNextStep(ParseUser user) {
        notifyListeners();
        switch(state) {
            case 1:
                loadLocalData();
                break;
            case 2:
                fetchRemoteData(user);
                break;
            case 3:
                // Waits until the remote fetch advances the state
                return;
            case 4:
                applyRemoteData();
                break;
            case 5:
                pushRemoteData(user);
                break;
            // Only a run that reaches 6 records a sync time; a run ending at 7 keeps the old time,
            // so the next call still finds the sync due.
            case 6:
                saveSyncDate();
                // Listeners added for one run do not hear later runs and must be added again.
                listeners.clear();
                return;
            case 7:
                listeners.clear();
                return;
            default:
                break;
        }
        // Each completed hook moves one state on; the recursion stops only at 3, 6 or 7.
        advanceState();
        runNextStep(user);
    }
    
    protected abstract String getDaysMarginKey();

    protected abstract String getTimestampKey();
    
    /**
     * Runs synchronously in state 1; its result must be ready before fetchRemoteData runs.
     */
    protected abstract void loadLocalData();
    
    /**
     * An implementation that finishes asynchronously must later call advanceState and then
     * runNextStep, moving the state from 3 to 4.
     */
    protected abstract void fetchRemoteData(ParseUser user);
    
    protected abstract void applyRemoteData();
    
    protected abstract void pushRemoteData(ParseUser user);
    
}
