// Stand-in for the suite's failure to encode a parameter value.
package com.tallarix.gear.param;

public class ParameterEncodingException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParameterEncodingException(String message) {
		super(message);
	}
}
