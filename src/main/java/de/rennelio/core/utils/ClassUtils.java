package de.rennelio.core.utils;

import java.util.Set;

public final class ClassUtils {

   private static final Set<Class<?>> WRAPPER_TYPES = Set.of(Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Void.class);

   private ClassUtils() {
   }

   /**
    * True for the primitive types and their wrapper classes. String is no primitive type.
    */
   public static boolean isPrimitiveType(final Class<?> clazz) {
      return clazz.isPrimitive() || WRAPPER_TYPES.contains(clazz);
   }
}
