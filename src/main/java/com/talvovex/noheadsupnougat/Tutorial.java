/*
 * A full-screen intro that plays a chained entrance animation 500 ms after creation and then walks
 * the user through setup with a single button. Each button release checks state in order: if the
 * "eula" preference is unset it shows the Eula dialog. Otherwise, on Jelly Bean MR2 and later, it
 * opens notification-listener settings if the NotificationObserver service is not running. Once
 * both conditions are met it stores "tut_3" and closes. setButtonText applies the same checks to
 * the label and runs at creation, on every resume, on each activity result, and when the "eula"
 * preference changes.
 */
package com.talvovex.noheadsupnougat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Tutorial extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener{

    ImageView mImageView = null;
    TextView text1=null,text2=null;
    private Bitmap mBitmap;
 	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
 	Button btn2;
 	Context mContext;
 	SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread and
     * can touch views.
     */
    final Handler handler = new Handler();
    int slideDistance = 100;
    
  @SuppressLint("NewApi")
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must run before setContentView, because window features cannot be requested once content is
	// set.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
			     WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.tutorial_new);
				
				myPreference = PreferenceManager.getDefaultSharedPreferences(this);
				editor = myPreference.edit();
				
				mImageView = (ImageView) findViewById(R.id.imageView2);
				
				mContext = this;
				text2 = (TextView) findViewById(R.id.textView2);
				text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				
				// slideDistance is 250 dp in pixels, e.g. 750 px at density 3.0. The text then
				// starts 375 px to the left and the image 750 px above.
				slideDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, this.getResources().getDisplayMetrics());
				text2.setAlpha(0f);
				text2.setTranslationX(-slideDistance/2);
				text2.setScaleX(0.75f);
				text2.setScaleY(0.75f);
        
				mImageView.setAlpha(0f);
				mImageView.setScaleX(0.7f);
				mImageView.setScaleY(0.7f);
				mImageView.setTranslationY(-slideDistance);
				btn2 = (Button) findViewById(R.id.button2);       
        
				// The button starts 45 dp below its resting place and invisible; the last
				// animation step moves it back to translation 0.
				int bt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, this.getResources().getDisplayMetrics());
				btn2.setTranslationY(bt);
				btn2.setAlpha(0f);
	
				setButtonText();
				
				// A touch listener is used instead of a click listener. It returns true for every
				// event, so no click is dispatched; press darkens the button and the action
				// happens on release. The checks here mirror setButtonText and must be kept in the
				// same order.
				btn2.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP) {
							if (!myPreference.getBoolean("eula", false)) {
				          	    eula();
							}
							else
								if (SDK_NUMBER>=Build.VERSION_CODES.JELLY_BEAN_MR2 && !isNotiServiceRunning()) {
								startNotificationListener();
							}
							else { 
			          	 	      // commit writes synchronously, so the flag is saved before
			          	 	      // finish tears the activity down.
			          	 	      editor.putBoolean("tut_3", true);
			          	 	      editor.commit();
								finish();
							}

							btn2.setBackgroundColor(getResources().getColor(R.color.colMain_2));
						} else if(event.getAction() == MotionEvent.ACTION_DOWN) {
							btn2.setBackgroundColor(getResources().getColor(R.color.colMain));
						} 
						return true;
					}	
				});
          	
				Runnable startIntro = new Runnable() {
					@Override
					public void run() {				
				          start();	 			
			       }
				};
				// The intro waits 500 ms so the first frame is drawn in the hidden starting state
				// before the animation begins.
				handler.postDelayed(startIntro, 500);
				Helper.checkForCrash(this);
		}
	  
	   @Override
		public void onResume() {
			super.onResume();
			Log.i("onResume","onResume");
			// Registered on every resume but removed only in onDestroy.
			PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		    setButtonText();
		}
	  
	  public void startNotify() {
		  startNotificationListener();
	  }
	  
		@TargetApi(Build.VERSION_CODES.M)
		private boolean canDraw() {
			if (SDK_NUMBER >= Build.VERSION_CODES.M) {
				return Settings.canDrawOverlays(this);
			} else return true;
		}
	  
	  /**
	   * The label reads "next" while any setup step remains and "done" only when the EULA is
	   * accepted and, where needed, the listener service is running.
	   */
	  public void setButtonText() {
		  
		if (!myPreference.getBoolean("eula", false)) {
			btn2.setText(R.string.tut_next);
			  			
		} else if (SDK_NUMBER>=Build.VERSION_CODES.JELLY_BEAN_MR2 && !isNotiServiceRunning()) {
			  btn2.setText(R.string.tut_next);
		  } else {
			  btn2.setText(R.string.tut_done);
		  }
	  }
	  
	  public void startNotificationListener() {
			
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);

		    try{
				// The result arrives under request code 2000 and is used only to refresh the
				// button label. The info toast appears on top of the opened settings screen.
				startActivityForResult(intent,2000);	
				Helper.showInfoToast(mContext, this.getString(R.string.pref_info), this.getString(R.string.pref_permission_notif)+"\n\n"+this.getString(R.string.pref_permission_back));
		    } catch (Exception i) {
				// Reached when no activity handles the settings intent or starting it fails for
				// any other reason.
				Toast.makeText(this, "Could not open!\nPlease activate quickReply notification listener in phone settings!", Toast.LENGTH_LONG).show();
				i.printStackTrace();
		    }
 	  }
	  
	  	@Override
	  	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    super.onActivityResult(requestCode, resultCode, data);
		    setButtonText();
		}

		/**
		 * A true result means the NotificationObserver service is running in this process, which
		 * here stands for listener access being granted. Only the class name is compared, so any
		 * running service with that name counts.
		 */
		private boolean isNotiServiceRunning() {
		    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    if(manager!=null)
		    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (NotificationObserver.class.getName().equals(service.service.getClassName())) 
		            return true;		    	
		    } 
		    return false;
		}
	  
  
  /**
   * Shows the Eula dialog. The button label updates once the "eula" preference changes, through
   * the registered listener.
   */
  public void eula() {
		Eula eula = new Eula(this);
		eula.show();
  }
    
//START Animation
public void start()
   {
	 // Each step starts from the previous step's end action, so the order is fixed. The image
	 // fades in (250 ms), bounces down to slideDistance/6 (2050 ms), then after 300 ms returns to
	 // 0 at 1.1 scale. Next the text slides and fades in, then scales to 1. Finally the button
	 // appears after a further 1400 ms.
	 if (mImageView != null && (text2 != null)) {
		mImageView.animate()
		.alpha(1f)
		.setDuration(250)
		.setInterpolator(new DecelerateInterpolator())
		.withEndAction(new Runnable() {
		         @Override
		         public void run() { 
		 	        mImageView.animate()
		 	           .translationY(slideDistance/6)
		 	           .setDuration(2050)
		 	           .setInterpolator(new BounceInterpolator())  
		 	           .withEndAction(new Runnable() {
		 	               @Override
		 	               public void run() { 
					 	        mImageView.animate()
					 	           .setStartDelay(300)
					 	           .translationY(0)
					 	           .scaleX(1.1f)
					 	           .scaleY(1.1f)
					 	           .setDuration(350)
					 	           .setInterpolator(new OvershootInterpolator())  
					 	           .withEndAction(new Runnable() {
					 	       		    @Override
					 	       		    public void run() { 
					 	       			    text2.animate()
											    .setStartDelay(300)
											    .alpha(1f)
											    .translationX(0)
											    .setDuration(650)
											    .setInterpolator(new OvershootInterpolator())
											    .withEndAction(new Runnable() {
												    @Override
												    public void run() { 
													    text2.animate()
														    .setStartDelay(150)
														    .scaleX(1f)
														    .scaleY(1f)
														    .setDuration(450)
														    .setInterpolator(new OvershootInterpolator())
														    .withEndAction(new Runnable() {
														    	@Override
															    public void run() {
															    	btn2.setVisibility(View.VISIBLE);
															    	// The button is made visible while still
															    	// transparent, then after a 1400 ms delay fades in
															    	// over 400 ms while rising to its resting position.
															    	btn2.animate().setStartDelay(1400).alpha(1f).translationY(0).setDuration(400);
	 
														    	}
														    });												    
												    }
											    });
					 	       		    }											
					 	      });
		 	             }									
		 	          });
				    }
		 });
		
	 }
   }
   
	    @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    	// Pairs with the registration done in onResume.
	    	PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	        System.gc();
	    }    

	    @Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
	    	 Log.i("onSharedPref",""+key);
	    	 
	    	 // Only "eula" is a preference-driven step; listener state is not stored in
	    	 // preferences, so it is refreshed in onResume and onActivityResult instead.
	    	 if (key.equals("eula")) {
	    		 setButtonText();
	    	 }
	    	 
		}	    
	    
}
