/*
 * Stand-in for the card library's card with a list of rows: a header, then one row per item,
 * each row tapped to its item's listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {

	protected Context mContext;
	private CardHeader header;
	private List<ListObject> items;

	public CardWithList(Context context) {
		mContext = context;
	}

	/** The header. */
	protected abstract CardHeader initCardHeader();

	/** Sets the card up. */
	protected abstract void initCard();

	/** The row items. */
	protected abstract List<ListObject> initChildren();

	/** Fills one row. */
	public abstract View setupChildView(ListObject item, View row);

	/** The row layout. */
	public abstract int getChildLayoutId();

	/** Called by the card's setup; its flag changes nothing here. */
	protected void a(boolean option) {
	}

	/** Builds the card from its setup, header and items. */
	public void init() {
		initCard();
		header = initCardHeader();
		items = initChildren();
	}

	@Override
	public void addViews(ViewGroup cardView) {
		LayoutInflater inflater = LayoutInflater.from(cardView.getContext());
		View headerView = inflater.inflate(header.layoutId, cardView, false);
		header.setupInnerViewElements(headerView);
		cardView.addView(headerView);
		for (final ListObject item : items) {
			View row = setupChildView(item, inflater.inflate(getChildLayoutId(), cardView, false));
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					item.getOnItemClickListener().onItemClick(item);
				}
			});
			cardView.addView(row);
		}
	}

	/** A row item. */
	public interface ListObject {

		OnItemClickListener getOnItemClickListener();
	}

	/** A row item with a tap listener. */
	public static class DefaultListObject implements ListObject {

		private OnItemClickListener listener;

		/**
		 * The parent card is ignored in this stub, whereas the library's list object keeps it as
		 * its parent card.
		 */
		public DefaultListObject(Card parent) {
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			this.listener = listener;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return listener;
		}
	}

	/** A row's tap listener. */
	public interface OnItemClickListener {

		void onItemClick(ListObject item);
	}
}
