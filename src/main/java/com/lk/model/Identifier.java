package com.lk.model;

/**
 * Security question: sequence = question id, name = question text, code = the answer typed in.
 * toString gives the question text, which is what a spinner of questions shows.
 */
public class Identifier {
	private int sequence;
	private String name;
	private String code;

	public Identifier() {
	}

	public Identifier(int sequence, String name) {
		this.sequence = sequence;
		this.name = name;
	}

	public int getSequence() {
		return sequence;
	}

	public Identifier setSequence(int sequence) {
		this.sequence = sequence;
		return this;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return name;
	}
}
