/*
 * Stand-in for the card library's card, under the short name that the screens call. Written from
 * its callers; the library itself is not served.
 */
package it.gmariotti.cardslib.library.a;

import android.view.ViewGroup;

public abstract class b_2 {

	/** Adds this card's views to the card view that shows it. */
	public abstract void addViews(ViewGroup cardView);
}
