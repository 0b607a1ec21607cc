/*
 * Holds the reserved WBXML token bytes as constants; the private constructor prevents any
 * instances.
 */
package de.rennelio.core.wbxml;

/**
 * Reserved default token
 */
public final class WbXmlDefaultToken {

   public static final byte SWITCH_PAGE = 0x00;
   public static final byte END = 0x01;
   public static final byte ENTITY = 0x02;
   public static final byte STR_I = 0x03;
   public static final byte LITERAL = 0x04;
   public static final byte EXT_I_0 = 0x40;

   private WbXmlDefaultToken() {
   }
}
