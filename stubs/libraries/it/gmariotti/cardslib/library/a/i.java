/*
 * Stand-in for the card library's card header, under the short name that the screens call.
 */
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {

	/** The title. */
	public String A;
	public final int layoutId;

	public i(Context context, int layoutId) {
		this.layoutId = layoutId;
	}

	/** Fills the header view inflated from layoutId. */
	public void a(View view) {
	}
}
