package com.zendezo.language.arb.pack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

/**
 * When Arabic audio is requested,
 * We need to check if SlideIT is installed and compatible
 * If not, then we show user this dialog.
 */
public class PopupUpdate extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		int layoutId = R.layout.viewalert_update;
		
		// Supply layout template
		try {
			Intent intent = getIntent();
			
			// Falls back to the update layout when the extra is absent.
			layoutId = intent.getIntExtra("com.zendezo.language.viewpopup", R.layout.viewalert_update);
		} catch (Exception e) {}
		
		setContentView(layoutId);


		Button button = findViewById(R.id.button_finish);
		// A supplied layout may have no finish button.
		if (button != null) {
			button.setOnClickListener(new PopupClickListener(this));
		}        
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
