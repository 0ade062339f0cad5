/*
 * Pairs a string label with an int rank; OrderRequest keeps a list of these as its legs.
 */
package com.lk.a.a.market;

public class Tag {
	private String label;
	private int rank;
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
}
