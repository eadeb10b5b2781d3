// Stand-in for the suite's listener to every value a device's parameters take.
package com.tallarix.gear.param;

public interface ParamListener {
	void paramChanged(Param<?> param);
}
