package com.garnovel.common.cfgservice.export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose call should notify the export service to export the named configures.
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
@Documented
public @interface NotifyExport {
    /**
     * Required: the configuration names this annotation refers to.
     */
    String[] value();

    /**
     * The three field names have these defaults; each can be set on the annotation.
     */
    String currentUserField() default "currentUser";
    String userNameField() default "userName";
    String userIdField() default "userId";
}
