/* Stand-in for the Cosylab widget library (not available): the marker annotation for scalable windows. */
package com.cosylab.application;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a window or panel whose fonts and sizes may be scaled. Kept at run time so a scaler can
 * find it by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoScalable {

	/**
	 * Name of the method that takes the float scale factor; empty when the type has none.
	 */
	String scaleMethodName() default "";

}
