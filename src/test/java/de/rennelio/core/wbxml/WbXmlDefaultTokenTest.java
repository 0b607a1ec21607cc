/*
 * Checks that the global token constants of WbXmlDefaultToken hold the expected byte codes,
 * compared in the order they are listed.
 */
package de.rennelio.core.wbxml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class WbXmlDefaultTokenTest {

   @Test
   void holdsGlobalTokenCodes() {
      byte[] tokens = { WbXmlDefaultToken.SWITCH_PAGE, WbXmlDefaultToken.END, WbXmlDefaultToken.ENTITY, WbXmlDefaultToken.STR_I, WbXmlDefaultToken.LITERAL, WbXmlDefaultToken.EXT_I_0 };
      assertArrayEquals(new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x40 }, tokens);
   }
}
