/*
 * Exercises Settings through TestSettings, which fixes the root class and the auto-encrypt flag
 * for each test. Most tests write the same JSON into a temporary folder, read it, and then check
 * the root, the file contents or hasUnprotectedValues. Every secret in that JSON starts with
 * "secret-", so a written file without that text holds no plain secret at the top level, in a
 * nested object or in a list.
 */
package de.rennelio.core.settings;

import static org.junit.jupiter.api.Assertions.*;

import de.rennelio.core.settings.annotations.SettingsProperty;
import de.rennelio.core.settings.annotations.SettingsRoot;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

   public static class Account {
      String user;
      @SettingsProperty(secure = true)
      private String password;
      Account next;

      // Equal by user alone, as two mailboxes of one user are.
      @Override
      public boolean equals(Object other) {
         return other instanceof Account && Objects.equals(user, ((Account) other).user);
      }
   }

   /**
    * Covers each shape the walk has to reach: a top-level secure field, a nested object, a list of
    * objects and a list of plain strings.
    */
   public static class Root {
      String host;
      int port;
      @SettingsProperty(secure = true)
      String password;
      Account account;
      List<Account> accounts;
      List<String> aliases;
   }

   /**
    * On read, this root asks for its secure values to be encrypted and the file rewritten. It also
    * supplies the template that writeDefault writes on a first start.
    */
   @SettingsRoot(encryptPasswords = true, templateResource = "/template.json")
   public static class EncryptedRoot extends Root {
   }

   /**
    * This annotation asks for no encryption, and the rewrites test expects it to win over an
    * auto-encrypt flag of true.
    */
   @SettingsRoot
   public static class PlainRoot extends Root {
   }

   static class TestSettings<T> extends Settings<T> {

      private final Class<T> rootClass;
      private final boolean autoEncrypt;

      TestSettings(Class<T> rootClass, boolean autoEncrypt) {
         this.rootClass = rootClass;
         this.autoEncrypt = autoEncrypt;
      }

      @Override
      protected Class<T> getRootClass() {
         return rootClass;
      }

      /**
       * Decides whether read encrypts and rewrites when the root class carries no annotation.
       */
      @Override
      public boolean isAutoEncrypt() {
         return autoEncrypt;
      }
   }

   /**
    * Both list accounts have user b and so are equal. The encryption test still expects both
    * passwords protected, so equal objects are walked separately.
    */
   private static final String JSON = "{\"host\": \"mail.example\", \"port\": 25, \"password\": \"secret-root\","
      + " \"account\": {\"user\": \"a\", \"password\": \"secret-nested\"}, \"accounts\": [{\"user\": \"b\", \"password\": \"secret-list\"},"
      + " {\"user\": \"b\", \"password\": \"secret-second\"}], \"aliases\": [\"info\"]}";

   @TempDir
   Path dir;

   private Path writeJson() throws IOException {
      return Files.writeString(dir.resolve("settings.json"), JSON);
   }

   @Test
   void readFillsRootFromFile() throws Exception {
      TestSettings<Root> settings = new TestSettings<>(Root.class, false);
      settings.read(writeJson());

      Root root = settings.getRoot();
      assertEquals("mail.example", root.host);
      assertEquals(25, root.port);
      assertEquals("secret-nested", root.account.password);
      assertEquals("b", root.accounts.get(0).user);
      assertEquals(List.of("info"), root.aliases);
   }

   @Test
   void readEncryptsSecureValuesOnceWhenRootAsks() throws Exception {
      Path file = writeJson();
      TestSettings<EncryptedRoot> settings = new TestSettings<>(EncryptedRoot.class, false);
      settings.read(file);

      String written = Files.readString(file);
      assertFalse(written.contains("secret-"), written);
      assertTrue(written.contains("mail.example"));
      assertFalse(settings.hasUnprotectedValues());

      // Each encryption draws a fresh random IV, so an unchanged file after the second read shows
      // that values already protected were not encrypted again.
      settings.read(file);
      assertEquals(written, Files.readString(file));
   }

   @Test
   void readRewritesFileOnlyWhenAnnotationOrAutoEncryptAsks() throws Exception {
      assertTrue(rewrites(Root.class, true));
      assertFalse(rewrites(Root.class, false));
      assertFalse(rewrites(PlainRoot.class, true));
   }

   private boolean rewrites(Class<? extends Root> rootClass, boolean autoEncrypt) throws Exception {
      Path file = writeJson();
      new TestSettings<>(rootClass, autoEncrypt).read(file);
      // Any difference from the JSON just written means read rewrote the file.
      return !Files.readString(file).equals(JSON);
   }

   @Test
   void writeNeedsFileFromReadPath() throws Exception {
      TestSettings<Root> settings = new TestSettings<>(Root.class, false);
      // A Reader gives Settings no file to write to, so write must fail with an IOException.
      settings.read(new StringReader(JSON));
      assertThrows(IOException.class, settings::write);

      Path file = writeJson();
      settings.read(file);
      settings.getRoot().host = "other.example";
      // Root has no annotation and auto-encrypt is off, yet the written file is expected to hold
      // no plain secret.
      settings.write();

      String written = Files.readString(file);
      assertTrue(written.contains("other.example"));
      assertFalse(written.contains("secret-"), written);
   }

   @Test
   void hasUnprotectedValuesUntilWriteAndClearGivesFreshRoot() throws Exception {
      TestSettings<Root> settings = new TestSettings<>(Root.class, false);
      settings.read(writeJson());
      assertTrue(settings.hasUnprotectedValues());
      // hasUnprotectedValues turns false after this, so writing protects the secure values in
      // memory too.
      settings.write();
      assertFalse(settings.hasUnprotectedValues());

      settings.clear();
      assertNull(settings.getRoot().host);
      assertFalse(settings.hasUnprotectedValues());
   }

   @Test
   void cyclicObjectsAreWalkedOnce() throws Exception {
      TestSettings<Root> settings = new TestSettings<>(Root.class, false);
      settings.clear();
      Account first = new Account();
      Account second = new Account();
      first.next = second;
      second.next = first;
      second.password = "secret";
      settings.getRoot().account = first;

      // The walk meets first again through second.next. The call returns only if that cycle ends
      // the walk, and second's password is found on the way.
      assertTrue(settings.hasUnprotectedValues());
   }

   @Test
   void firstStartWritesTemplateAndEncryptsIt() throws Exception {
      // The folder "new" does not exist yet, so writeDefault must create it before the second read
      // can succeed.
      Path file = dir.resolve("new/settings.json");
      TestSettings<EncryptedRoot> settings = new TestSettings<>(EncryptedRoot.class, false);
      assertThrows(NoSuchFileException.class, () -> settings.read(file));

      settings.writeDefault();
      settings.read(file);

      assertEquals("template.example", settings.getRoot().host);
      String written = Files.readString(file);
      assertTrue(written.contains("template.example"));
      assertFalse(written.contains("secret-"), written);

      // A bare file name has no parent folder and lands in the working directory.
      Path bare = Path.of("first-start-settings.json");
      assertThrows(NoSuchFileException.class, () -> settings.read(bare));
      try {
         settings.writeDefault();
         assertTrue(Files.exists(bare));
      } finally {
         // Removes the file from the working directory even when the assertion fails.
         Files.deleteIfExists(bare);
      }
   }
}
