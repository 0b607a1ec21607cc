package de.rennelio.core.utils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects String field values with AES/GCM under the class's own key. A protected value is the
 * marker followed by the IV and the cipher text as Base64 without padding, so Gson writes it
 * unescaped.
 */
public final class SimpleCrypt {

   private static final String PROTECTED_MARKER = "AES:";
   private static final int IV_LENGTH = 12;
   private static final SecretKeySpec KEY = new SecretKeySpec("rennelio.core.k1".getBytes(StandardCharsets.UTF_8), "AES");
   private static final SecureRandom RANDOM = new SecureRandom();

   private SimpleCrypt() {
   }

   /**
    * True when the String in the field of parent is set and not yet protected.
    */
   public static boolean isFieldValueUnprotected(final Field field, final Object parent) {
      String value = getValue(field, parent);
      return value != null && !value.startsWith(PROTECTED_MARKER);
   }

   /**
    * Replaces the String in the field of parent by its protected form.
    */
   public static void encryptFieldValue(final Field field, final Object parent) {
      byte[] plain = getValue(field, parent).getBytes(StandardCharsets.UTF_8);
      try {
         byte[] iv = new byte[IV_LENGTH];
         RANDOM.nextBytes(iv);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
         byte[] encrypted = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(plain.length));
         cipher.doFinal(plain, 0, plain.length, encrypted, IV_LENGTH);
         field.set(parent, PROTECTED_MARKER + Base64.getEncoder().withoutPadding().encodeToString(encrypted));
      } catch (GeneralSecurityException | IllegalAccessException ex) {
         throw new IllegalStateException("Value of field \"" + field.getName() + "\" can't be encrypted.", ex);
      }
   }

   private static String getValue(final Field field, final Object parent) {
      try {
         // Secure fields are often private. Settings restores its own access flag after its walk.
         field.setAccessible(true);
         return (String) field.get(parent);
      } catch (IllegalAccessException ex) {
         throw new IllegalStateException("Value of field \"" + field.getName() + "\" can't be read.", ex);
      }
   }
}
