package com.lk.model;

/**
 * Risk group of the trade-master screen (2001): depth = group id, name, code = comment.
 */
public class TreeNode {
	private int depth;
	private String name;
	private String code;

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
