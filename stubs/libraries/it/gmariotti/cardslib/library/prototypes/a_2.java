/*
 * Stand-in for the card library's card with a list of rows, under the short names that the
 * screens call: a header, then one row per item, each row tapped to its item's listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

public abstract class a_2 extends b_2 {

	protected Context v;
	/** Set by the card's setup; nothing here reads it. */
	protected boolean option;
	private i header;
	private List<c_2> items;

	public a_2(Context context) {
		v = context;
	}

	/** The header. */
	protected abstract i a();

	/** Sets the card up. */
	protected abstract void b();

	/** The row items. */
	protected abstract List<c_2> c();

	/** Fills one row. */
	public abstract View a(c_2 item, View row);

	/** The row layout. */
	public abstract int d();

	protected void a(boolean option) {
		this.option = option;
	}

	/** Builds the card from its setup, header and items. */
	public void w() {
		b();
		header = a();
		items = c();
	}

	@Override
	public void addViews(ViewGroup cardView) {
		LayoutInflater inflater = LayoutInflater.from(cardView.getContext());
		View headerView = inflater.inflate(header.layoutId, cardView, false);
		header.a(headerView);
		cardView.addView(headerView);
		for (final c_2 item : items) {
			View row = a(item, inflater.inflate(d(), cardView, false));
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					item.getListener().a(item);
				}
			});
			cardView.addView(row);
		}
	}

	/** A row item. */
	public interface c_2 {

		d_2 getListener();
	}

	/** A row item with a tap listener. */
	public static class a_3 implements c_2 {

		private d_2 listener;

		public a_3(b_2 parent) {
		}

		public void a(d_2 listener) {
			this.listener = listener;
		}

		@Override
		public d_2 getListener() {
			return listener;
		}
	}

	/** A row's tap listener. */
	public interface d_2 {

		void a(c_2 item);
	}
}
