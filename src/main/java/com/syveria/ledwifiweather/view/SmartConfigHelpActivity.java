/*
 * Shows an animated help screen and routes the user onward. The help back button and the hardware
 * back key both open SmartSettingsActivity. Next passes the extras this screen was started with on
 * to WaitingSettingsActivity and closes this screen.
 */
package com.syveria.ledwifiweather.view;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.IdRes;
import app.res.LayoutRes;
import res.StringRes;
import app.res.TransitionRes;
import app.util.SystemUtil;

public class SmartConfigHelpActivity extends BaseActivity implements View.OnClickListener {

	private View rootView;
	private Bundle bundle;
	@Override
	public void onCommandSent(int cmdId) {

	}

	@Override
	void bindListeners() {
		rootView.findViewById(IdRes.btnHelpBack).setOnClickListener(this);
		findViewById(IdRes.btnNext).setOnClickListener(this);

	}

	@Override
	void initViews() {

		this.rootView = findViewById(IdRes.rlHelpContainer);
		TextView txtTitle = this.rootView
				.findViewById(IdRes.txtHelpTitle);
		txtTitle.setText(this.getResources().getString(StringRes.smartConfigHelpTitle));

		ImageView imvFrame = this.findViewById(IdRes.imvFrame);
		// The cast requires the image's background to be an AnimationDrawable, and start runs its
		// frames.
		AnimationDrawable anim = (AnimationDrawable) imvFrame.getBackground();
		anim.start();
	}

	@Override
	void initData(Bundle state) {
		
		// Kept so that next can forward the same extras.
		bundle = this.getIntent().getExtras();
	}
	
	private void goToSmartSettings(){
		SystemUtil.startActivityWithIntExtra(this, SmartSettingsActivity.class,
				0,
				TransitionRes.backOut, 0, null, true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == IdRes.btnHelpBack) {
			this.goToSmartSettings();
		} else if (id == IdRes.btnNext) {
			Intent intent = new Intent(this, WaitingSettingsActivity.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
			 // finish closes this screen, and the transition call then applies the next-in and
			 // next-out animations.
			 finish();
			 overridePendingTransition(TransitionRes.nextIn,  TransitionRes.nextOut);
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.goToSmartSettings();
		}
		// Every key is reported as handled, so keys other than back do nothing here.
		return true;
	}
	@Override
	public void onStateChanged(int state) {

	}
	
	@Override
	int getTitleBarId() {
		return IdRes.titlebar_settings;
	}

	@Override
	int getLayoutId() {
		return LayoutRes.activity_smart_config_help;
	}

}
