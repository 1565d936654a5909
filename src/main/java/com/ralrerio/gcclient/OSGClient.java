/*
 * Configures an on-screen touch gamepad with eight buttons, two analog sticks and a 360-degree
 * direction pad, and forwards button presses to the game client as numbered input events. The
 * constructor creates every control, updateChangedScreen sizes and places them from the screen's
 * pixel size and dpi, and loadGamepadAssets gives them their images. renderGamepad then draws them
 * each frame with a shared alpha that fades after a period without touches. Layout and visibility
 * depend on the inherited mType, and the fade depends on inherited touch bookkeeping.
 */
package com.ralrerio.gcclient;

import android.os.SystemClock;

import jp.co.broadmedia.zoidsmh.R;

public class OSGClient extends OnScreenGamepad {

	/**
	 * Starting opacity for the whole pad, copied into mGamepadAlpha by the constructor.
	 */
	private static float GAMEPAD_ALPHA_VALUE = 0.7f;


	public OSGClient(GCClientActivity parent, GCClientBufferView view) {
		initOnScreenGamepad();
		mParent = parent;
		mView = view;
		
		mGamepadAlpha = GAMEPAD_ALPHA_VALUE;
		
		// Button i reports input id i+1 to the client, with 1 on press and 0 on release, so the
		// eight buttons use ids 1 through 8.
		mButtons = new Button[8];
		for(int i = 0; i < mButtons.length; i++){
			mButtons[i] = new Button();
			mButtons[i].setVisible(false);
			// The final copy lets each anonymous callback keep its own index instead of the loop
			// variable.
			final int bindex = i;
			mButtons[ bindex ].setUp(new CallbackInterface(){
				public void callback(){
					GCClientActivity.gc_send_input(bindex+1, 0);
				}
			});
			mButtons[i].setDown(new CallbackInterface(){
				public void callback(){
					GCClientActivity.gc_send_input(bindex+1, 1);
				}
			});
		}

		// Slot 0 is the right-hand stick and slot 1 the left one; updateChangedScreen decides
		// whether slot 1 is shown.
		mAnalogSticks = new AnalogStick[2];
		mAnalogSticks[0] = new AnalogStick();
		mAnalogSticks[0].setStickNumber(2);
		mAnalogSticks[0].setVisible(false);
		mAnalogSticks[1] = new AnalogStick();
		mAnalogSticks[1].setStickNumber(1);
		mAnalogSticks[1].setVisible(false);
		
		mDPad360 = new DPad360();
		mDPad360.setVisible(true);
	}
	
	
	public void renderGamepad(){
		if(mActive){
			float alpha = mGamepadAlpha;
			// Fading applies only while no pointer is down and a fade delay is set; once the delay
			// has passed, alpha drops linearly over one second and never goes below 0.1,
			// so the pad never fully disappears.
			if(mActivePointers == 0 && mGamepadFadeOutMs > 0 ){
				// Example: with a 3000 ms delay and the last touch 3500 ms ago, value is 0.5 and
				// alpha becomes 0.7 * 0.5 = 0.35; at 4000 ms or later it reaches 0 and is clamped
				// to 0.1.
				long time = SystemClock.uptimeMillis() - mGamepadFadeOutMs;
				if(mLastTouched < time){
					float value = (time - mLastTouched) / 1000.0f;
					if(value > 1) value = 1.0f;
					alpha = alpha * (1.0f-value);
					if(alpha < 0.1f) alpha = 0.1f;
				}
			}
			mRenderer.setGlobalAlphaLevel(alpha);
			// All base images are drawn first and the pressed-state images afterwards, so
			// highlights land on top of every control.
			for(int i = 0; i < mButtons.length; i++){
				if(mButtons[i] != null){
					mButtons[i].render();
				}
			}
			for(int i = 0; i < mAnalogSticks.length; i++){
				if(mAnalogSticks[i] != null){
					mAnalogSticks[i].render();
				}
			}
			if(mDPad360 != null){
				mDPad360.render();
				mDPad360.renderActive();
			}
			// Entries of -1 mark an unused slot; any other entry is an index into mButtons or
			// mAnalogSticks.
			for(int i = 0; i < mButtonsIndex.length; i++){
				if(mButtonsIndex[i] > -1){
					mButtons[ mButtonsIndex[i] ].renderActive();
				}
			}
			for(int i = 0; i < mSticksIndex.length; i++){
				if(mSticksIndex[i] > -1){
					mAnalogSticks[ mSticksIndex[i] ].renderActive();
				}
			}
		}
	}
	
	
	public void updateChangedScreen(int width, int height){
		mRenderer.updateRenderer(width, height);
		mScreenWidth = width;
		mScreenHeight = height;
		
		// The dpi values convert pixel sizes to inches for the 2.8-inch cap below.
		float dpi_x = mView.getResources().getDisplayMetrics().xdpi;
		float dpi_y = mView.getResources().getDisplayMetrics().ydpi;
		
		// screen_size is the fraction of max_size the left-side controls need beyond the stick, so
		// the width budget is width / 1.8 for stick plus pad and width / 1.5 otherwise.
		float screen_size = (mType == GamepadType.GAMEPAD_STICK_DPAD)? 0.8f:0.5f;
		float areas = 1.0f + screen_size;
		
		float max_size = height;
		if(max_size / dpi_y > 2.8f) max_size = 2.8f * dpi_y;	//最大2.8インチ
		float max_size_x = width / areas;
		if(max_size_x / dpi_x > 2.8f) max_size_x = 2.8f * dpi_x;	//最大2.8インチ
		
		
		// Example at 1920x1080 and 400 dpi with stick plus pad: height gives 1080 and width gives
		// 1920 / 1.8 = 1066, so max_size is 1066, dirButtonSize 533 and actionButtonSize 184.
		max_size = Math.min(max_size_x, max_size);
		
		int dirButtonSize = (int)(max_size * 0.5f);			//方向ボタン
		int actionButtonSize = (int)(max_size * 0.17333333f);	//ボタン
	
		int pad_size, pad_x, pad_y;
		int stick_size, stick_x, stick_y;

		if(mType == GamepadType.GAMEPAD_DPAD){
			pad_size = (int)(max_size * 0.5f);
			pad_x = pad_size / 2;			pad_y = height - pad_size / 2;
			stick_size = 0;
			stick_x = -1;					stick_y = -1;
			mDPad360.setVisible(true);
			mAnalogSticks[1].setVisible(false);
		}else if(mType == GamepadType.GAMEPAD_STICK){
			stick_size = (int)(max_size * 0.5f);
			stick_x = stick_size / 2;		stick_y = height - stick_size / 2;
			pad_size = 0;
			pad_x = -1;						pad_y = -1;
			mDPad360.setVisible(false);
			mAnalogSticks[1].setVisible(true);
		}else{
			//スティックの右上に方向パッドを配置
			stick_size = (int)(max_size * 0.5f);
			// Only the stick-plus-pad type reaches 0.8 here, giving 0.3 * max_size (320 px in the
			// example); any other type falling into this branch gets a pad size of 0.
			pad_size = (int)((screen_size - 0.5f) * max_size);
			stick_x = stick_size / 2;		stick_y = height - stick_size / 2;
			// The pad starts at the stick's right edge and is raised a quarter of its size above
			// the bottom edge; in the example it is centered at (692, 840).
			pad_x = stick_size / 2 + stick_x + pad_size / 2;
			pad_y = height - pad_size / 2 - pad_size / 4;
			mDPad360.setVisible(true);
			mAnalogSticks[1].setVisible(true);
		}
		
		//左右端のボタン（2段）
		int side_l_x = actionButtonSize / 2;
		int side_r_x = width - actionButtonSize / 2;
		// The two side rows sit above the button cluster, the first 1.25 dirButtonSize above the
		// bottom and the second half a dirButtonSize higher.
		int side_y1 = height - dirButtonSize - dirButtonSize / 4;
		int side_y2 = side_y1 - dirButtonSize / 2;
		
		//右下のひし形配置のボタン
		int btn_right_x = width - actionButtonSize / 2;
		int btn_center_x = width - dirButtonSize / 2;
		int btn_left_x = width - dirButtonSize + actionButtonSize / 2;
		int btn_bottom_y = height - actionButtonSize / 2;
		int btn_center_y = height - dirButtonSize / 2;
		int btn_top_y = height - dirButtonSize + actionButtonSize / 2;
		
		// The right stick sits just left of the diamond, level with its center.
		int right_stick_x = width - dirButtonSize * 3 / 2;
		int right_stick_y = btn_center_y;
		
		// Scaling by 0.9 leaves a small gap between neighbouring controls.
		int actsize = (int)(actionButtonSize * 0.9f);
		int padsize = (int)(pad_size * 0.9f);
		int rssize = (int)(dirButtonSize * 0.9f);
		int sticsize = (int)(stick_size * 0.9f);

		mDPad360.setArea(pad_x, pad_y, padsize);
		// Stick sizes are scaled by 0.9 twice, once here and once in sticsize/rssize, so a stick
		// ends up at 0.81 of its slot.
		mAnalogSticks[0].setArea(right_stick_x, right_stick_y, (int)(rssize * 0.9f));
		mAnalogSticks[1].setArea(stick_x, stick_y, (int)(sticsize * 0.9f));
		
		// Buttons 0 to 3 are the left, bottom, right and top of the diamond; 4 and 5 are the lower
		// side row and 6 and 7 the upper one.
		mButtons[0].setArea(btn_left_x, btn_center_y, actsize);
		mButtons[1].setArea(btn_center_x, btn_bottom_y, actsize);
		mButtons[2].setArea(btn_right_x, btn_center_y, actsize);
		mButtons[3].setArea(btn_center_x, btn_top_y, actsize);
		mButtons[4].setArea(side_l_x, side_y1, actsize);
		mButtons[5].setArea(side_r_x, side_y1, actsize);
		mButtons[6].setArea(side_l_x, side_y2, actsize);
		mButtons[7].setArea(side_r_x, side_y2, actsize);
	}
	

	public void loadGamepadAssets(){
		//View Configuration
		int [][] imgres = {
				{R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_landscape_close_default, R.drawable.com_unicon_ltd_konect_sdk_shadow, R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_landscape_close_pressed, R.drawable.com_unicon_ltd_konect_sdk_shadow, R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_landscape_frame, R.drawable.com_unicon_ltd_konect_sdk_shadow, R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_portrait_close_default, R.drawable.com_unicon_ltd_konect_sdk_shadow, R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_portrait_close_pressed, R.drawable.com_unicon_ltd_konect_sdk_shadow, R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_mobile_portrait_frame, R.drawable.com_unicon_ltd_konect_sdk_shadow, R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{R.drawable.com_unicon_ltd_konect_sdk_selector_button_negative, R.drawable.com_unicon_ltd_konect_sdk_shadow, R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
				{R.drawable.com_unicon_ltd_konect_sdk_selector_button_positive, R.drawable.com_unicon_ltd_konect_sdk_shadow, R.drawable.com_unicon_ltd_konect_sdk_shape_button_negative_default},
			};
		
			// Each row supplies the three images for one button, so the table must not have more
			// rows than the eight buttons.
			for(int i = 0; i < imgres.length; i++){
				mButtons[i].setButtonImage(imgres[i][0], imgres[i][1], imgres[i][2]);
			}

			if(mAnalogSticks != null){
				mAnalogSticks[0].setStickImages(com.prime31.InAppBilling.R.drawable.ic_launcher, R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_300_250_landscape_frame, R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_300_250_portrait_frame);
				mAnalogSticks[1].setStickImages(com.prime31.InAppBilling.R.drawable.ic_launcher, R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_300_250_landscape_frame, R.drawable.com_unicon_ltd_konect_sdk_ad_typeb_300_250_portrait_frame);
			}

			if(mDPad360 != null){
				// The pad takes nine images, a neutral one followed by eight direction images.
				mDPad360.setImage(R.drawable.dpad_norm, R.drawable.dpad_up, R.drawable.dpad_upr, R.drawable.dpad_right,
						R.drawable.dpad_rightd, R.drawable.dpad_down, R.drawable.dpad_downl,
						R.drawable.dpad_left, R.drawable.dpad_upl
					);
			}
	}
}
