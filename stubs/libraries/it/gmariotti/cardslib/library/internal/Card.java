/*
 * Stand-in for the card library's card. Written from its callers; the library itself is not
 * served.
 */
package it.gmariotti.cardslib.library.internal;

import android.view.ViewGroup;

public abstract class Card {

	/** Adds this card's views to the card view that shows it. */
	public abstract void addViews(ViewGroup cardView);
}
