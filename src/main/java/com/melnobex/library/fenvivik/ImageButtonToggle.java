/*
 * An image view that shows the "on" or "off" drawable according to a checked flag. setImageOn and
 * setImageOff only store resource ids; the image changes only when setChecked changes the flag,
 * and since the flag starts false, an early setChecked(false) changes nothing.
 */
package com.melnobex.library.fenvivik;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageButtonToggle extends ImageView 
{
	private int imageOnResId;
	private int imageOffResId;
	private boolean checked;
	private Context context;
	
	public ImageButtonToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}


	private void updateImage()
	{
		if (checked)
			setImageDrawable(context.getResources().getDrawable(imageOnResId));
		else
			setImageDrawable(context.getResources().getDrawable(imageOffResId));		
	}

	
	public void setChecked(boolean isChecked)
	{
		if (checked == isChecked)
			return;
		checked = isChecked;
		updateImage();
	}

	
	public void setImageOff(int resourceId)
	{
		imageOffResId = resourceId;
	}

	
	public void setImageOn(int resourceId)
	{
		imageOnResId = resourceId;
	}

}
