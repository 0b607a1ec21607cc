/*
 * Loads a JSON configuration into a root object whose type the subclass supplies, writes it back
 * pretty-printed, and can seed the configuration file from a classpath template. Before each
 * write, and after reading a file, it walks the root's object graph by reflection. The walk
 * collects String fields marked secure and hands the unprotected ones to SimpleCrypt. read(Path)
 * has to run before write() or writeDefault(), because it is the only place that sets the target
 * file. The walks share visitedObjects, which each walking entry point clears before it starts.
 */
package de.rennelio.core.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.rennelio.core.settings.annotations.SettingsProperty;
import de.rennelio.core.settings.annotations.SettingsRoot;
import de.rennelio.core.utils.ClassUtils;
import de.rennelio.core.utils.SimpleCrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.util.StringUtils;

/**
 * Subclasses only have to name the root class; they can also override isAutoEncrypt() to request
 * encryption when no SettingsRoot annotation is found.
 */
public abstract class Settings<T> {

   private final static Logger LOGGER = LogManager.getLogger(Settings.class);

   /**
    * Pairs a secure Field with the instance that owns it, so SimpleCrypt can check and change the
    * value on that exact object.
    */
   class SecureField {

      Object parent;
      Field field;

      SecureField(Object parent, Field field) {
         this.parent = parent;
         this.field = field;
      }
   }

   /**
    * Objects already visited in the current walk, used to stop cycles. It is matched by identity, so
    * an equal but distinct object is still walked.
    */
   private List<Object> visitedObjects = new ArrayList<>();
   /**
    * Null until read(Path) runs; write() rejects a null file with an IOException.
    */
   private Path configurationFile;

   private T root;

   /**
    * Return the class reference of the configuration root.
    *
    * @return Reference of the configuration root class e.g. 'MailConfiguration.class'
    */
   protected abstract Class<T> getRootClass();

   public T getRoot() {
      return root;
   }

   /**
    * Only consulted when no class in the root's hierarchy carries SettingsRoot; otherwise the
    * annotation's encryptPasswords decides.
    */
   public boolean isAutoEncrypt() {
      return false;
   }

   /**
    * Replaces the root with a new instance made by the no-argument constructor of getRootClass();
    * the configuration file path is kept.
    */
   public void clear() throws Exception {
      root = getRootClass().newInstance();
   }

   /**
    * Gson builds the whole root from the reader and replaces the previous root; an empty input
    * yields a null root, which the secure-field walk treats as having nothing to protect.
    */
   public void read(final Reader reader) throws JsonSyntaxException {
      Gson gson = new Gson();
      root = gson.fromJson(reader, getRootClass());
   }

   public void read(final Path file) throws Exception {
      // Set before the check, so writeDefault() can create a missing file.
      configurationFile = file;

      if (Files.notExists(file)) {
         throw new NoSuchFileException(file.toString(), null, "File \"" + file + "\" doesn't exists.)");
      }

      LOGGER.debug("Reading configuration file \"" + file + "\".");
      try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
         read(reader);
      }

      SettingsRoot settingsRoot = getSettingsRootAnnotation();
      // && binds tighter than ||, so a write happens only when some secure value is unprotected
      // and either the annotation asks for encryption or, with no annotation, isAutoEncrypt()
      // does; an annotation with encryptPasswords=false blocks the write even if isAutoEncrypt()
      // returns true.
      if (hasUnprotectedValues(root) && ((settingsRoot != null) && settingsRoot.encryptPasswords() || (settingsRoot == null) && isAutoEncrypt())) {
         write();
      }

      LOGGER.info("Configuration file \"" + file + "\" successful read.");
   }

   public void write() throws IOException {
      LOGGER.debug("Writing configuration file \"" + configurationFile + "\".");
      if (configurationFile == null) {
         throw new IOException("Configuration file not defined.");
      }

      try {
         // Runs on the live root before serializing, so whatever SimpleCrypt changes in those
         // fields is what ends up in the file.
         encodeSecureFields(root);

         // CREATE with TRUNCATE_EXISTING replaces the file content completely, so a shorter JSON
         // leaves no stale tail.
         try (Writer writer = Files.newBufferedWriter(configurationFile, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(root, writer);
         }
      } catch (Exception ex) {
         // Reflection and crypto failures are wrapped as well, so callers only need to handle
         // IOException.
         throw new IOException(ex);
      }
      LOGGER.debug("Configuration file \"" + configurationFile + "\" successful written.");
   }

   /**
    * Copies the template only when SettingsRoot names a non-empty templateResource, replacing any
    * existing file; it relies on configurationFile having been set by read(Path).
    */
   public void writeDefault() throws Exception {
      SettingsRoot settingsRoot = getSettingsRootAnnotation();
      if (StringUtils.hasText(settingsRoot.templateResource())) {
         if (Files.notExists(configurationFile.toAbsolutePath().getParent())) {
            Files.createDirectories(configurationFile.toAbsolutePath().getParent());
         }

         if (Files.exists(configurationFile)) {
            LOGGER.debug("Configuration file \"" + configurationFile + "\" already exists. Overwrite old one.");
         }

         // Resolved through the concrete subclass, so a relative resource name is looked up next
         // to that subclass's package, not next to Settings.
         try (InputStream template = getClass().getResourceAsStream(settingsRoot.templateResource())) {
            if (template == null) {
               throw new NoSuchFileException(settingsRoot.templateResource(), null, "Template resource not found.");
            }
            Files.copy(template, configurationFile, StandardCopyOption.REPLACE_EXISTING);
         }
      }
   }

   /**
    * SettingsRoot is not looked up through inheritance automatically, so the loop climbs
    * superclasses itself; the nearest annotated class wins, and null means none is annotated.
    */
   private SettingsRoot getSettingsRootAnnotation() {
      SettingsRoot settingsRoot = getRootClass().getAnnotation(SettingsRoot.class);

      Class c = getRootClass();
      while (settingsRoot == null && ((c = c.getSuperclass()) != null)) {
         settingsRoot = (SettingsRoot) c.getAnnotation(SettingsRoot.class);
      }

      return settingsRoot;
   }

   /**
    * Walks the object graph below the parent and collects all string fields annotated as secure.
    */
   private Set<SecureField> collectSecureFields(final Object parent) throws Exception {
      LOGGER.trace("Parent: " + parent);

      if (parent == null) {
         return Collections.emptySet();
      }

      // Platform objects such as the Strings of a list hold no settings, and their private fields
      // can't be opened, so they are not walked.
      ClassLoader loader = parent.getClass().getClassLoader();
      if (loader == null || loader == ClassLoader.getPlatformClassLoader()) {
         return Collections.emptySet();
      }

      // Matching is by identity, and it applies to any object reached again in the same walk,
      // whether through a cycle or through a shared reference; that object adds nothing more.
      if (visitedObjects.stream().anyMatch(visited -> visited == parent)) {
         LOGGER.warn("An invalid cycle was detected when checking the configuration. Please check code implementation! Parent: " + parent.getClass().getName());
         return Collections.emptySet();
      }

      // Recorded before the fields are walked, so a field pointing back to this object stops at
      // the check above.
      visitedObjects.add(parent);

      Set<SecureField> result = new HashSet<>();

      // Includes private fields from every superclass, because settings may be declared in base
      // classes.
      Set<Field> fields = getInheritedFields(parent.getClass());
      for (Field field : fields) {
         Class clazz = field.getType();
         if (ClassUtils.isPrimitiveType(clazz)) {
            continue;
         }

         if (clazz.isEnum()) {
            LOGGER.trace("Field \"" + clazz.getName() + "\" is of class type \"enum\". Skip and continue with iteration.");
            continue;
         }

         // A String is never descended into; it counts only when SettingsProperty has secure=true.
         if (clazz == String.class) {
            if (field.isAnnotationPresent(SettingsProperty.class)) {
               SettingsProperty annotation = field.getAnnotation(SettingsProperty.class);
               if (annotation.secure()) {
                  result.add(new SecureField(parent, field));
               }
            }
            continue;
         }

         // Each element of a collection is walked as its own parent, so secure fields inside list
         // entries are found.
         if (Iterable.class.isAssignableFrom(clazz)) {
            // The original accessibility flag is restored in finally, even when reading the field
            // or the recursion throws.
            boolean isAccessable = field.isAccessible();
            field.setAccessible(true);
            try {
               Iterable childs = (Iterable) field.get(parent);

               if (childs != null) {
                  for (Object child : childs) {
                     result.addAll(collectSecureFields(child));
                  }
               }
            } finally {
               field.setAccessible(isAccessable);
            }
            continue;

         }

         // Every other reference field is walked recursively; the null and class-loader checks at
         // the top end the descent for nulls and platform types.
         boolean isAccessable = field.isAccessible();
         field.setAccessible(true);
         try {
            result.addAll(collectSecureFields(field.get(parent)));
         } finally {
            field.setAccessible(isAccessable);
         }

      }

      return result;
   }

   /**
    * Walks up to and including Object; because a set is used, the order of the fields is not
    * defined.
    */
   private Set<Field> getInheritedFields(Class clazz) {
      Set<Field> result = new HashSet<>();
      Field[] fields = clazz.getDeclaredFields();
      result.addAll(Arrays.asList(fields));

      Class c = clazz;
      while ((c = c.getSuperclass()) != null) {
         fields = c.getDeclaredFields();
         result.addAll(Arrays.asList(fields));
      }
      return result;
   }

   public boolean hasUnprotectedValues() throws Exception {
      return hasUnprotectedValues(root);
   }

   /**
    * The shared visited list is reset first, so a previous walk cannot hide objects; the method is
    * true as soon as any collected field is unprotected, and false for an empty set.
    */
   private boolean hasUnprotectedValues(final Object parent) throws Exception {
      visitedObjects.clear();
      Set<SecureField> set = collectSecureFields(parent);
      return set.stream()
         .filter(item -> SimpleCrypt.isFieldValueUnprotected(item.field, item.parent))
         .findFirst()
         .orElse(null) != null;
   }

   /**
    * The same walk as the check above, but it encrypts every unprotected field in place instead of
    * stopping at the first.
    */
   private void encodeSecureFields(final Object parent) throws Exception {
      visitedObjects.clear();
      Set<SecureField> set = collectSecureFields(parent);

      set.stream()
         .filter(item -> SimpleCrypt.isFieldValueUnprotected(item.field, item.parent))
         .forEach(item -> SimpleCrypt.encryptFieldValue(item.field, item.parent));
   }

}
