// Stand-in for the suite's pairing of a number with an object.
package com.tallarix.common.util;

public class ObjectChoice<T> {
	private final int value;
	private final T object;

	public ObjectChoice(int value, T object) {
		this.value = value;
		this.object = object;
	}

	public int getIntValue() {
		return value;
	}

	public T getObject() {
		return object;
	}
}
