/*
 * Runtime-retained class annotation that JoypleObject.getInnerObject reads to find which nested
 * key to unwrap, such as "profile" for JoypleProfile.
 */
package com.galvano.platform.account.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a model read from a nested object of the response; value is that object's key. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InnerObject {
    String value();
}
