/*
 * Builds an input-only on-screen gamepad on top of the OnScreenGamepad base, using its inherited
 * fields for state. The constructor creates twelve buttons, two analog sticks and a 360-degree
 * D-pad, and wires the button callbacks either to GCClientActivity.gc_send_input or to local
 * toggles. updateChangedScreen places every element from the surface size and the display density.
 * loadGamepadAssets binds images by array index. renderGamepad draws each frame, fading the pad
 * while it is untouched.
 */
package com.ralrerio.gcclient;

import android.os.SystemClock;

import jp.co.broadmedia.zoidsmh.R;

public class OSGInputOnly extends OnScreenGamepad{

	/**
	 * Starting opacity, copied into the inherited mGamepadAlpha by the constructor; renderGamepad
	 * scales it down while the pad sits untouched.
	 */
	private static float GAMEPAD_ALPHA_VALUE = 1.0f;
	
	public OSGInputOnly(GCClientActivity parent,GCClientBufferView view){
		
		// Runs before the fields below are assigned, so these assignments take precedence over any
		// values it sets.
		initOnScreenGamepad();
		
		mParent = parent;
		mView = view;
		
		mGamepadAlpha = GAMEPAD_ALPHA_VALUE;
		
		// 8 hidden input buttons + menu, help, tilt steering, start
		mButtons = new OnScreenGamepad.Button[12];
		// Gives every slot a hidden button whose press sends 1 and release sends 0 for id index+1.
		// Slots 8 to 11 are replaced just after the loop, so only buttons 0 to 7 keep these
		// callbacks and send ids 1 to 8.
		for(int i=0;i<mButtons.length;i++){
			mButtons[i] = new OnScreenGamepad.Button();
			mButtons[i].setVisible(false);
			// Copied into a final local because the anonymous callbacks can only capture
			// effectively final values, and i keeps changing.
			final int bindex = i;
			mButtons[i].setUp(new OnScreenGamepad.CallbackInterface(){
	
				@Override
				public void callback() {
					GCClientActivity.gc_send_input(bindex+1, 0);
				}
				
			});
			mButtons[i].setDown(new OnScreenGamepad.CallbackInterface(){
				@Override
				public void callback() {
					GCClientActivity.gc_send_input(bindex+1, 1);
				}
				
			});
		}
		
		// menu button
		mButtons[8] = new OnScreenGamepad.Button();
		mButtons[8].setVisible(true);
		mButtons[8].setUp(new OnScreenGamepad.CallbackInterface(){
			@Override
			public void callback() {
				// Menu uses the menu button id, outside the 1 to 8 range of the hidden buttons.
				GCClientActivity.gc_send_input(GCClientAxes.GC_AXIS_MENU_BUTTON, 0);
			}
		});
		mButtons[8].setDown(new OnScreenGamepad.CallbackInterface(){
			@Override
			public void callback() {
				GCClientActivity.gc_send_input(GCClientAxes.GC_AXIS_MENU_BUTTON, 1);
			}
		});
		
		mButtons[9] = new OnScreenGamepad.Button();
		mButtons[9].setVisible(true);
		mButtons[9].setDescription("Help disable mode", "Help enable mode");
		mButtons[9].setTogglable(true);
		// The press flips the checked state and stores the new state in mHelpActive. Nothing is
		// sent through gc_send_input, and there is no release callback.
		mButtons[9].setDown(new OnScreenGamepad.CallbackInterface(){
			@Override
			public void callback() {
				mHelpActive = mButtons[9].toggleChecked();
			}
			
		});
		
		mButtons[10] = new OnScreenGamepad.Button();
		mButtons[10].setVisible(true);
		mButtons[10].setTogglable(true);
		mButtons[10].setDescription("tilt steering disable mode", "tilt steering enable mode");
		mButtons[10].setDown(new OnScreenGamepad.CallbackInterface(){
			@Override
			public void callback() {
				// The new checked state is written into a fresh GCClientConfig built for the
				// parent activity, and the parent is then notified through onConfigUpdated.
				boolean state = mButtons[10].toggleChecked();
				GCClientConfig config = new GCClientConfig(mParent);
				config.setAccelerometerControl(state);
				mParent.onConfigUpdated();
			}	
		});
				
		// start button
		mButtons[11] = new OnScreenGamepad.Button();
		mButtons[11].setVisible(true);
		mButtons[11].setDown(new OnScreenGamepad.CallbackInterface(){
			@Override
			public void callback() {
				// Start uses the pause button id and, unlike help and tilt, sends press and release.
				GCClientActivity.gc_send_input(GCClientAxes.GC_AXIS_PAUSE_BUTTON, 1);
			}		
		});
		mButtons[11].setUp(new OnScreenGamepad.CallbackInterface(){
			@Override
			public void callback() {
				GCClientActivity.gc_send_input(GCClientAxes.GC_AXIS_PAUSE_BUTTON, 0);
			}		
		});
		
		
		// Index 0 is numbered stick 2 and placed at the right; index 1 is stick 1 at the bottom
		// left. Both start hidden, and updateChangedScreen shows only index 1, for the stick
		// layouts.
		mAnalogSticks = new OnScreenGamepad.AnalogStick[2];
		
		mAnalogSticks[0] = new OnScreenGamepad.AnalogStick();
		mAnalogSticks[0].setStickNumber(2);
		mAnalogSticks[0].setVisible(false);
		
		mAnalogSticks[1] = new OnScreenGamepad.AnalogStick();
		mAnalogSticks[1].setStickNumber(1);
		mAnalogSticks[1].setVisible(false);
		
		// Visible by default; updateChangedScreen hides it for the stick-only layout.
		mDPad360 = new OnScreenGamepad.DPad360();
		mDPad360.setVisible(true);
	}
	
	public void renderGamepad(){
		// Nothing is drawn while the pad is inactive, and the fade is not computed either.
		if(!mActive){
			return;
		}
		
		float alpha = mGamepadAlpha;
		// Fades only when no pointer is down and a delay is set. The fade runs over one second
		// once the delay has passed. Example: alpha 1.0, delay 2000 ms, last touch 2500 ms ago
		// gives value 0.5 and alpha 0.5. The 0.1 floor keeps the pad faintly visible.
		if(mActivePointers == 0 && mGamepadFadeOutMs > 0){
			long time = SystemClock.uptimeMillis()  - mGamepadFadeOutMs;
			if(mLastTouched < time){
				float value = ((float)(time - mLastTouched))/1000;
				if(value>1.0f){
					value = 1.0f;
				}
				alpha *= ((1.0f - value));
				if(alpha < 0.1f){
					alpha = 0.1f;
				}
			}
		}
		// Set once, before any element is drawn in this frame.
		mRenderer.setGlobalAlphaLevel(alpha);
		
		// buttons, sticks and dpad are drawn first
		for(int i=0;i<mButtons.length;i++){
			// Null slots are skipped, so the arrays may contain gaps.
			if(mButtons[i] != null){
				mButtons[i].render();
			}
		}
		for(int i=0;i<mAnalogSticks.length;i++){
			if(mAnalogSticks[i] != null){
				mAnalogSticks[i].render();
			}
		}
		if(mDPad360 !=null){
			mDPad360.render();
			// The D-pad's active state is drawn right after its base image rather than in the
			// later pass.
			mDPad360.renderActive();
		}

		// active button,stick render be above other items
		for(int i=0;i<mButtonsIndex.length;i++){
			// mButtonsIndex and mSticksIndex hold indices of active elements, with -1 for an empty
			// slot. Those elements are drawn a second time so they sit above overlapping items.
			if(mButtonsIndex[i] > -1){
				mButtons[mButtonsIndex[i]].renderActive();
			}
		}
		for(int i=0;i<mSticksIndex.length;i++){
			if(mSticksIndex[i] > -1){
				mAnalogSticks[mSticksIndex[i]].renderActive();
			}
		}
	}
	/**
	 * Recomputes each element's position and size for a new surface size. The renderer is updated
	 * first, and the size is stored in the inherited fields.
	 */
	public void updateChangedScreen(int width,int height){
		mRenderer.updateRenderer(width,height);	

		mScreenWidth = width;
		mScreenHeight = height;
		
		float xdpi,ydpi;
		xdpi = mView.getResources().getDisplayMetrics().xdpi;
		ydpi = mView.getResources().getDisplayMetrics().ydpi;
		
		
		float gmc;
		float dpw,dph;
		// gmc is the extra width, in units of the layout radius, taken by the left-hand controls:
		// 0.8 when the stick and D-pad sit side by side, 0.5 for a single control.
		if(mType == OnScreenGamepad.GamepadType.GAMEPAD_STICK_DPAD){
			gmc = 0.8f;
		}else{
			gmc = 0.5f;		// means DPAD or STICK widths are half of the unit
		}	
		dpw = width/(1.0f+gmc);
		dph = height;
		
		// Both extents are capped at 2.8 inches using the display density, and rInPixels is the
		// smaller one. Example: 1920x1080 at 400 dpi with one left control gives dpw 1920/1.5 =
		// 1280, capped to 1120, and dph 1080, so rInPixels is 1080.
		if((dph/ydpi)>2.8f){
			dph = (2.8f*ydpi);
		}
		if((dpw/xdpi)>2.8f){
			dpw = (2.8f*xdpi);
		}
		
		float rInPixels = Math.min(dpw, dph);
	
		// With rInPixels 1080 the diamond is 540 px and each round button 187 px.
		int ddmnd_r1 = (int)(0.5f*rInPixels);	// right diamond and right analog stick size
		int dbtn_r1 = (int)(0.17333333f*rInPixels);	// round button size
		int blY = height;	// bottom left y
		int brX = width;	// bottom right x
		int brY = blY;		// bottom right y
		
		int sdpw,sdpcx,sdpcy;	// D-pad size and center
		int stw,stx,sty;		// left analog stick size and center

		// computation for coordinates of objects
		if(mType == OnScreenGamepad.GamepadType.GAMEPAD_DPAD){
			sdpw = (int)(0.5f*rInPixels);
			sdpcx = sdpw/2+0;
			sdpcy = blY-sdpw/2;
			
			stw = 0; stx =-1; sty =-1; // analog would be off the screen
			mDPad360.setVisible(true);
			mAnalogSticks[1].setVisible(false);
		}else if(mType == OnScreenGamepad.GamepadType.GAMEPAD_STICK){
			stw = (int)(0.5f*rInPixels);
			stx = stw/2+0;
			sty = blY-stw/2;

			sdpw = 0; sdpcx = -1; sdpcy = -1;	// D-pad off the screen
			mAnalogSticks[1].setVisible(true);
			mDPad360.setVisible(false);
		}else{
			// GAMEPAD_STICK_DPAD
			stw = (int)(0.5f*rInPixels);
			// The D-pad takes the 0.3 of the radius left over from gmc. Its centre sits about stw
			// + sdpw/2 from the left edge, just right of the stick, and is raised a further
			// quarter of its width above the bottom.
			sdpw = (int)((gmc-0.5f)*rInPixels);
			stx = stw/2+0;
			sty = blY-stw/2;
			
			// D-pad right of the analog stick
			sdpcx = stw/2+stx+sdpw/2;
			sdpcy = blY-sdpw/2-sdpw/4;
			mDPad360.setVisible(true);
			mAnalogSticks[1].setVisible(true);
		}
		
		// side buttons
		int dbtn_lsx = dbtn_r1/2+0;
		int dbtn_sy1 = blY-ddmnd_r1-ddmnd_r1/4;
		int dbtn_sy2 = dbtn_sy1-ddmnd_r1/2;
		int dbtn_rsx = width-dbtn_r1/2;
		
		// right diamond buttons
		int dbtn_rtx1 = brX-dbtn_r1/2;
		int dbtn_rtx2 = brX-ddmnd_r1/2;
		int dbtn_rtx3 = brX-ddmnd_r1+dbtn_r1/2;
		int dbtn_rty1 = brY-dbtn_r1/2;
		int dbtn_rty2 = brY-ddmnd_r1/2;
		int dbtn_rty3 = brY-ddmnd_r1+dbtn_r1/2;
		
		// right analog stick left of the diamond
		int srx = brX-ddmnd_r1*3/2;
		int sry = dbtn_rty2;
		
		// Each size is shrunk to 90 percent. The sticks get a second 0.9 factor below, so they end
		// at 81 percent.
		int dbtn_scaled = (int)(dbtn_r1*0.9f);
		int sdpw_scaled = (int)(sdpw*0.9f);
		int stw_scaled = (int)(stw*0.9f);
		int srw_scaled = (int)(ddmnd_r1*0.9f);
		
		mDPad360.setArea(sdpcx,sdpcy,sdpw_scaled);
		mAnalogSticks[0].setArea(srx,sry,(int)(srw_scaled*0.9f));
		mAnalogSticks[1].setArea(stx,sty,(int)(stw_scaled*0.9f));
		
		// Buttons 0 to 3 take the left, bottom, right and top of the diamond, and send ids 1 to 4.
		mButtons[0].setArea(dbtn_rtx3,dbtn_rty2,dbtn_scaled);
		mButtons[1].setArea(dbtn_rtx2,dbtn_rty1,dbtn_scaled);
		mButtons[2].setArea(dbtn_rtx1,dbtn_rty2,dbtn_scaled);
		mButtons[3].setArea(dbtn_rtx2,dbtn_rty3,dbtn_scaled);
		mButtons[4].setArea(dbtn_lsx,dbtn_sy1,dbtn_scaled);// shoulder0
		mButtons[5].setArea(dbtn_rsx,dbtn_sy1,dbtn_scaled);// shoulder1
		mButtons[6].setArea(dbtn_lsx,dbtn_sy2,dbtn_scaled);// shoulder2
		mButtons[7].setArea(dbtn_rsx,dbtn_sy2,dbtn_scaled);// shoulder3
		
		if(mButtons.length >= 12){
			// The four middle buttons share one row. With rInPixels 1080 on a 1920 wide screen,
			// midBtn is 131, so the centres fall at x 567, 829, 1091 and 1353 and y 1080-864 =
			// 216, each with size 117.
			int midBtn = (int)(0.12133333f*rInPixels);
			int midBtnScaled = (int)(midBtn*0.9f);
			int midBY = height - (int)(0.8f*rInPixels);
			int midMenuX = width/2-midBtn*3;
			int midHelpX = width/2-midBtn;
			int midSteerX = width/2+midBtn;
			int midStartX = width/2+midBtn*3;
			
			mButtons[8].setArea(midMenuX,		midBY,	midBtnScaled);	// menu
			mButtons[9].setArea(midHelpX,	midBY,	midBtnScaled);// help
			mButtons[10].setArea(midSteerX, midBY,	midBtnScaled);// tilt steering
			mButtons[11].setArea(midStartX, midBY,	midBtnScaled);// start
		}
	}

	/**
	 * Binds drawable resource ids to each element by array index, so every image entry lines up
	 * with the button slots built in the constructor.
	 */
	public void loadGamepadAssets(){
		{
			int buttonIcons[][] = {
				{ R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_landscape_close_default ,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{ R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_landscape_close_pressed ,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{ R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_landscape_frame ,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{ R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_portrait_close_default ,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{ R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_portrait_close_pressed ,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{ R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_portrait_frame ,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{ R.drawable.com_unicon_ltd_konect_sdk_selector_button_negative,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{ R.drawable.com_unicon_ltd_konect_sdk_selector_button_positive,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default}
			};
			
			// Row i goes to mButtons[i], covering the eight input buttons; each row passes three
			// drawables to setButtonImage.
			for(int i=0;i<buttonIcons.length;i++){
				mButtons[i].setButtonImage(buttonIcons[i][0],buttonIcons[i][1],buttonIcons[i][2]);			
			}
			
			if(mAnalogSticks!=null){
				// Both sticks receive the same three images.
				mAnalogSticks[0].setStickImages(com.prime31.InAppBilling.R.drawable.ic_launcher, 
						R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_300_250_landscape_frame, R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_300_250_portrait_frame);	
				
				mAnalogSticks[1].setStickImages(com.prime31.InAppBilling.R.drawable.ic_launcher, 
						R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_300_250_landscape_frame, R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_300_250_portrait_frame);	
			}
			
			if(mDPad360 != null){
				// One resting image, followed by eight directional ones.
				mDPad360.setImage(R.drawable.dpad_norm,R.drawable.dpad_up,
						R.drawable.dpad_upr,R.drawable.dpad_right,R.drawable.dpad_rightd,
						R.drawable.dpad_down,R.drawable.dpad_downl,
						R.drawable.dpad_left,R.drawable.dpad_upl);	
			}
			
			// index 8 for menu
			if(mButtons.length > buttonIcons.length){
				// bidx starts at 8 and steps through menu, help, tilt steering and start in that
				// order, matching constructor slots 8 to 11.
				int bidx = buttonIcons.length;
				mButtons[bidx++].setButtonImage(R.drawable.com_unicon_ltd_konect_sdk_shape_button_positive_default,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default);		
				mButtons[bidx++].setButtonImage(R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_pressed,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default);		
				mButtons[bidx++].setButtonImage(R.drawable.com_unicon_ltd_konect_sdk_shape_header,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default);		
				mButtons[bidx++].setButtonImage(R.drawable.com_unicon_ltd_konect_sdk_shape_button_positive_pressed,R.drawable.com_unicon_ltd_konect_sdk_shadow,R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default);		
			}

		}	
	}

}
