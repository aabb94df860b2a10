/*
 * A queued controller job: an int type code, named through TaskNames, plus optional arguments.
 */
package com.igaworks.adbrix.internal.controller;

import java.util.Arrays;

public final class Task {
	public final int type;
	public Object[] args;

	/**
	 * Leaves args null, so toString prints "null" for the arguments.
	 */
	public Task(int type) {
		this.type = type;
	}

	public Task(int type, Object... args) {
		this.type = type;
		this.args = args;
	}
	
	@Override
	public String toString() {
		return "{" +
				"type=" + TaskNames.nameOf(type) +
				", args=" + Arrays.toString(args) +
				'}';
	}
}
