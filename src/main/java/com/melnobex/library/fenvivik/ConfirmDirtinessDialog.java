package com.melnobex.library.fenvivik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.melnobex.truthordarepg.R;

import app.analytics.tracking.AnalyticsTracker;

public class ConfirmDirtinessDialog extends DialogFragment
{
	public interface DismissListener
	{
		void onDismissed();
	}
	
    // The application object
    private FenviVikApplication application;    
	
	public static ConfirmDirtinessDialog newInstance(Bundle extras)
	{
		// Create a new instance of this form fragment
		ConfirmDirtinessDialog fragment = new ConfirmDirtinessDialog();

		// Store the arguments
		fragment.setArguments(extras);

		// Return the instance of this fragment
		return fragment;		
	}	
	
	// Call this to be notified when the fragment/dialog is dismissed
	public void setDismissListener(DismissListener listener)
	{
		this.dismissListener = listener;
	}
	private DismissListener dismissListener;
	
	// Hook for dismissing of the dialog
    @Override
    public void dismiss()
    {
    	super.dismiss();
    	
    	// Fire event
    	if (dismissListener != null) dismissListener.onDismissed();    	    	
    }	
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Call base class method
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Store the application object
        application = ((FenviVikApplication)getActivity().getApplication());        
    }	

	// Clean events
	private Button cleanButton;
	private View.OnClickListener cleanListener = new View.OnClickListener()
	{ 
		@Override
		public void onClick(View v)
		{
			application.enableClean = true;
			application.enableDirty = false;
			application.enableSuperDirty = false;
			dismiss();	
			
			// Log the event
			AnalyticsTracker.getInstance().logClassEvent(ConfirmDirtinessDialog.class, "CleanPressed");
		}
	};
	
	// Dirty events
	private Button dirtyButton;
	private View.OnClickListener dirtyListener = new View.OnClickListener()
	{ 
		@Override
		public void onClick(View v)
		{
			application.enableClean = true;
			application.enableDirty = true;
			application.enableSuperDirty = false;
			dismiss();
			
			// Log the event
			AnalyticsTracker.getInstance().logClassEvent(ConfirmDirtinessDialog.class, "DirtyPressed");
		}
	};
	
	// Super Dirty event
	private Button superDirtyButton;
	private View.OnClickListener superDirtyListener = new View.OnClickListener()
	{ 
		@Override
		public void onClick(View v)
		{
			application.enableClean = true;
			application.enableDirty = true;
			application.enableSuperDirty = true;			
			dismiss();	
			
			// Log the event
			AnalyticsTracker.getInstance().logClassEvent(ConfirmDirtinessDialog.class, "SuperDirtyPressed");
		}
	};
	

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomTheme_Dialog);
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.confirm_dirtiness, null);
        
        // Connect up clean button
        cleanButton = (Button)view.findViewById(R.id.btnClean);
        cleanButton.setOnClickListener(cleanListener);
        
        // Connect up dirty button
        dirtyButton = (Button)view.findViewById(R.id.btnDirty);
        dirtyButton.setOnClickListener(dirtyListener);
        
        // Connect up super dirty button
        superDirtyButton = (Button)view.findViewById(R.id.btnSuperDirty);
        superDirtyButton.setOnClickListener(superDirtyListener);                    

        builder.setView(view);
    
        // Create the AlertDialog object and return it
        return builder.create();
    } 
    
    // Register that this fragment is visible
    @Override
    public void onResume()
    {
    	super.onResume();    	

    	// Log the event
    	AnalyticsTracker.getInstance().logScreenView(ConfirmDirtinessDialog.class);
    }      
}
