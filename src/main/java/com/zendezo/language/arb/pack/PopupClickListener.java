/*
 * Click handler that finishes the PopupUpdate activity it was built with, closing that dialog.
 */
package com.zendezo.language.arb.pack;

import android.view.View;

final class PopupClickListener implements View.OnClickListener {
	/**
	 * Set once by the constructor; onClick calls finish on it.
	 */
	final PopupUpdate popup;

    PopupClickListener(PopupUpdate popupUpdate) {
    	popup = popupUpdate;
    }

    @Override
    public final void onClick(View view) {
    	// Closes the popup
    	popup.finish();
    }
}
