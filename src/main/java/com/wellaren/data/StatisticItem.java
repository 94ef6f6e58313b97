/*
 * A label and value pair, both strings, for one statistics row.
 */
package com.wellaren.data;

/**
 * One labelled row of the statistics card.
 */
public final class StatisticItem {

	public String label;
	public String value;
}
