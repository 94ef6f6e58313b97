/*
 * Stand-in for the card library's card view, under the short names that the screens call: shows
 * the views of the card it is given.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.a.b_2;

public class CardViewNative extends LinearLayout {

	private b_2 card;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public b_2 getCard() {
		return card;
	}

	public void setCard(b_2 card) {
		this.card = card;
		removeAllViews();
		card.addViews(this);
	}

	/** Replaces the shown card. */
	public void a(b_2 card) {
		setCard(card);
	}
}
