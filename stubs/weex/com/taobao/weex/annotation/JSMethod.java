/*
 * Stand-in for the uni-app/Weex host's JSMethod annotation (no registry serves the host SDK).
 * Marks a module method the host exposes to JS; uiThread says whether the host calls it on the
 * UI thread.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    boolean uiThread() default true;
}
