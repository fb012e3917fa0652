package com.prilelia.manjunathachants;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;

/**
 * Launch screen that loops the bell sound for about 2.25 s, then opens MainActivity.
 */
public class Splash extends Activity{
	
	MediaPlayer welcome;
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	
	setContentView(R.layout.splash);
	welcome=MediaPlayer.create(this,R.raw.tbfp1);
	
	welcome.setLooping(true);
    welcome.start();
	
	
	
	Thread timer=new Thread()
	{
		
	public void run()
	{
		try
		{
			sleep(2250);
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally{
			// Placed in finally so MainActivity opens even if the sleep is interrupted. It does not open
			// once the user has left the splash, which finishes it, but still opens after a rotation.
			Intent openstart=new Intent(Splash.this, MainActivity.class);
			if(!isFinishing() || isChangingConfigurations())
				startActivity(openstart);
			
		}
		
	}
	};
	timer.start();
	

}
/**
 * Opening MainActivity pauses this screen. Stopping the sound and finishing here keeps Splash off
 * the back stack.
 */
protected void onPause(){
	super.onPause();
	if(welcome!=null){
	welcome.stop();
	welcome.release();}
	finish();
}
}
