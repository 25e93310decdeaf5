/*
 * Runtime-retained annotation for a field or method, carrying four optional strings (name,
 * comment, print name, tag) that default to empty and can be read by reflection.
 */
package vms.common.db.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    String name() default "";

    String comment() default "";

    String printName() default "";

    String tag() default "";
}
