/*
 * Bundles a tapped icon with where it sat: its tab, family and page, its position out of a total,
 * and its row and column within the table's grid size. All fields are public and mutable.
 */
package com.teltevik.emoticons.button;

import com.teltevik.IconData;

class EmoticonsButtonIconClickContext {
	public IconData icon;
	public boolean isFromRecentsTab;
	public boolean isGeniousIcon;
	public String familyName;
	public int pageNumber;
	public int position;
	public int outOf;
	public int row;
	public int column;
	public int numRows;
	public int numColumns;
	public String tabName;
	public int tabNumber;
	public int familyNumber;

	/**
	 * The parameters run in a different order from the field declarations (tabName and tabNumber
	 * come before familyName), so callers must follow this signature.
	 */
	public EmoticonsButtonIconClickContext(IconData icon,
			boolean isFromRecentsTab, boolean isGeniousIcon, String tabName,
			int tabNumber, String familyName, int familyNumber, int pageNumber, int position,
			int outOf, int row, int column, int numRows, int numColumns) {
		this.icon = icon;
		this.isFromRecentsTab = isFromRecentsTab;
		this.isGeniousIcon = isGeniousIcon;
		this.familyName = familyName;
		this.tabName = tabName;
		this.pageNumber = pageNumber;
		this.position = position;
		this.outOf = outOf;
		this.row = row;
		this.column = column;
		this.numRows = numRows;
		this.numColumns = numColumns;
		this.tabNumber = tabNumber;
		this.familyNumber = familyNumber;
	}
}
