/*
 * Static entry points that start the app's synchronizers for the logged-in Parse user. The
 * single-purpose methods force a sync with override true, ignoring the last-sync age, and return
 * false when nobody is logged in. resyncAll always runs the two syncs that need no login and, if a
 * user is logged in, the per-user ones. Each of these goes through sync, so it runs only when due.
 */
package com.melnobex.library.fenvivik.sync;

import com.melnobex.library.fenvivik.FenviVikApplication;
import com.parse.ParseUser;

public class SyncCoordinator {
	
	public static SyncCoordinator instance;
	private FenviVikApplication application;
	
	private SyncCoordinator(FenviVikApplication application) {
		this.application = application;
	}
	
	/**
	 * Keeps the application from the first call; later arguments are ignored.
	 */
	private static SyncCoordinator getInstance(FenviVikApplication application) {
		if(instance == null) {
			instance = new SyncCoordinator(application);
		}
		return instance;
	}
	
	public static boolean syncChallenges(FenviVikApplication application) {
        return syncChallengesWithListener(application, null);
    }
	
	public static boolean syncChallengesWithListener(FenviVikApplication application, SyncListener listener) {
		ParseUser currentUser = ParseUser.getCurrentUser();
		if(currentUser != null) {
            if(listener != null) {
                // Registered before starting, so it receives the first state change, and it is
                // dropped when that run ends; if a run is already active, the listener joins that
                // run.
                ChallengeSync.getInstance(application).addListener(listener);
            }
			return ChallengeSync.getInstance(application).startSync(currentUser, true);
		} else {
			return false;
		}
	}
	
	public static boolean syncGoods(FenviVikApplication application) {
		ParseUser currentUser = ParseUser.getCurrentUser();
		if(currentUser != null) {
			return GoodsSync.getInstance(application).startSync(currentUser, true);
		} else {
			return false;
		}
	}
	
	public static boolean syncReferralCodes(FenviVikApplication application) {
		ParseUser currentUser = ParseUser.getCurrentUser();
		if(currentUser != null) {
			return ReferralCodeSync.getInstance(application).startSync(currentUser, true);
		} else {
			return false;
		}
	}
	
	public static boolean syncRewardedActions(FenviVikApplication application) {
		ParseUser currentUser = ParseUser.getCurrentUser();
		if(currentUser != null) {
			return RewardedActionSync.getInstance(application).startSync(currentUser, true);
		} else {
			return false;
		}
	}
	
	public static boolean resyncAll(FenviVikApplication application) {
		
		getInstance(application).syncBuiltInChallenges();
		ParseUser currentUser = ParseUser.getCurrentUser();
		if(currentUser != null) {
			getInstance(application).syncAllForUser(currentUser);
		}
		// Returns true whether or not any sync actually started.
		return true;
	}
	
	private void syncBuiltInChallenges() {
        NewChallengeSync.getInstance(application).sync(null); // This one doesn't require login
        ChallengeStatsSynchronizer.getInstance(application).sync(null); // Nor does this
	}
	
	/**
	 * Each call checks its own last-sync time and in-progress state, so some may start while
	 * others return false.
	 */
	private void syncAllForUser(ParseUser user) {
		GoodsSync.getInstance(application).sync(user);
		RewardSync.getInstance(application).sync(user);
		ChallengeSync.getInstance(application).sync(user);
		RewardedActionSync.getInstance(application).sync(user);
		ReferralCodeSync.getInstance(application).sync(user);
	}
}
