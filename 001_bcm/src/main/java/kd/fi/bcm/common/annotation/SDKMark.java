/*
 * Marks an element with an optional description that reflection can read at run time.
 */
package kd.fi.bcm.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SDKMark {
    String description() default "";
}
