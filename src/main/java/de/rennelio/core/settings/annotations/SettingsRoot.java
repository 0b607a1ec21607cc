/*
 * Class-level settings options, read from the root class or its nearest annotated superclass.
 */
package de.rennelio.core.settings.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SettingsRoot {

   String templateResource() default "";

   boolean encryptPasswords() default false;

}
