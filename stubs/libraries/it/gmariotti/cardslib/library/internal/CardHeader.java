/*
 * Stand-in for the card library's card header.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {

	public String mTitle;
	public final int layoutId;

	/**
	 * The context is dropped in this stub, whereas the library's header keeps it.
	 */
	public CardHeader(Context context, int layoutId) {
		this.layoutId = layoutId;
	}

	/** Fills the header view inflated from layoutId. */
	public void setupInnerViewElements(View view) {
	}
}
