package com.melnobex.library.fenvivik;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.analytics.tracking.AnalyticsTracker;

/**
 * The base class for all fragments in this app, providing a few basic shortcut methods.
 */

public class BaseFragment extends Fragment
{
    protected FenviVikApplication app;
    protected ResultListener listener;
    protected String screenName;


    public void setScreenName(String value)
    {
        this.screenName = value;
    }

    public void setListener(ResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context)
    {
        // Every subclass relies on app being set here. The activity's application must be a
        // FenviVikApplication, or the cast throws.
        super.onAttach(context);
        app = (FenviVikApplication) getActivity().getApplication();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Screens without a name are not logged.
        if (screenName != null)
            AnalyticsTracker.getInstance().logScreen(screenName);
    }

    /**
     * Called from the current fragment when the user has pressed the back button
     *
     * @return true if we handled the back press event
     */
    public boolean onBackPressed()
    {
        return false;
    }

}
