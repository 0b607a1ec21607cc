/*
 * Runs a command-line round trip on one mail configuration. It reads the file named by the first
 * argument, and writes the default and reads again when that file is missing. A second argument
 * stores a new password, and the values are then printed along with whether any secure value is
 * still unprotected.
 */
import de.rennelio.core.settings.Settings;
import de.rennelio.core.settings.annotations.SettingsProperty;
import de.rennelio.core.settings.annotations.SettingsRoot;

import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/**
 * Reads a mail configuration, writes the default template on a first start and keeps the password
 * encrypted. Arguments: the configuration file and, optionally, a new password.
 */
public class MailSettingsExample {

   @SettingsRoot(encryptPasswords = true, templateResource = "/mail-template.json")
   public static class MailConfiguration {
      String host;
      int port;
      String user;
      @SettingsProperty(secure = true)
      String password;
   }

   static class MailSettings extends Settings<MailConfiguration> {

      @Override
      protected Class<MailConfiguration> getRootClass() {
         return MailConfiguration.class;
      }
   }

   public static void main(String[] args) throws Exception {
      MailSettings settings = new MailSettings();
      Path file = Path.of(args[0]);
      try {
         settings.read(file);
      } catch (NoSuchFileException ex) {
         // A missing file counts as a first start. writeDefault uses the path the failed read was
         // given, so the second read finds the file.
         settings.writeDefault();
         settings.read(file);
      }

      MailConfiguration mail = settings.getRoot();
      if (args.length > 1) {
         mail.password = args[1];
         // write goes to the file passed to the earlier read(Path).
         settings.write();
      }

      System.out.println("host: " + mail.host + ", port: " + mail.port + ", user: " + mail.user + ", password: " + mail.password);
      System.out.println("unprotected secure values: " + settings.hasUnprotectedValues());
   }
}
