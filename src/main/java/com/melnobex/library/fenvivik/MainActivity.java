/*
 * Shows a full-screen image, plays the theme sound on start, and opens the FenviVik activity when
 * the user lifts a finger on a drawn part of the image. onCreate sets the layout and sound volume,
 * then calls setupBackground, then plays the theme. setupBackground builds the scaled bitmap that
 * onTouch later reads pixel by pixel, so the touch test depends on that bitmap existing.
 */
package com.melnobex.library.fenvivik;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import app.fenvivik.SoundManager;

import com.melnobex.truthordarepg.R;

public class MainActivity extends FragmentActivity implements View.OnTouchListener{
	private Bitmap background;
	
	private void setupBackground() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;		
		Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.main_play);
		// Scaling to the display's pixel size lets onTouch use the view's touch coordinates
		// directly as pixel indexes into this bitmap.
		background = Bitmap.createScaledBitmap(bm, screenWidth, screenHeight, true);
		ImageView mainPlayImage = (ImageView)findViewById(R.id.mainPlayImageView);
		mainPlayImage.setImageBitmap(background);
	    mainPlayImage.setOnTouchListener(this);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play);        
        SoundManager.instance.useMediaVolume(this);
        setupBackground();
        SoundManager sound = SoundManager.instance;
		sound.playSound(sound.themeSoundId);  
    }
	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	// Every action other than ACTION_UP is consumed by returning true, so the view keeps
    	// receiving the gesture until the finger lifts.
    	if (event.getAction() != MotionEvent.ACTION_UP){
    		return true;
    	}
	    int touchX = (int)event.getX();
	    int touchY = (int)event.getY();
	    // getPixel throws for coordinates outside the bitmap. For example, with a 1080-pixel-wide
	    // bitmap, x = 1080 is rejected because x must be below the width.
	    if (touchX >= 0 && touchY >= 0 && touchX < background.getWidth() && touchY < background.getHeight()) {
	    	int touchColor = background.getPixel(touchX, touchY);
	    	// A zero ARGB value (fully transparent black) is ignored, so only touches on painted
	    	// pixels start the game.
	    	if (touchColor != 0){
	    		Intent intent = new Intent(this, FenviVik.class);
	    		startActivity(intent);
	    		this.finish();
	    	}
	    }
		return true;
	}
}
