package io.proton.core.conf;

import io.proton.common.conf.Conf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server settings from an INI file, {@value #RESOURCE} on the class path: {@code key = value}
 * lines, where a {@code [section]} line makes the keys below it {@code section.key}, and lines
 * starting with ';' or '#' are comments. Without the file the Conf starts empty.
 */
public class INIConf {
  private static final Logger LOG = LoggerFactory.getLogger(INIConf.class);

  public static final String RESOURCE = "proton.ini";

  private INIConf() {
  }

  public static Conf create() {
    Conf conf = Conf.of();
    // The thread's context class loader is preferred. The class's own loader is used when the
    // thread has none.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) {
      loader = INIConf.class.getClassLoader();
    }
    // A missing resource is not an error, and the Conf is returned empty. A read or parse failure
    // is rethrown unchecked.
    try (InputStream in = loader.getResourceAsStream(RESOURCE)) {
      if (in != null) {
        load(conf, in);
        LOG.info("Loaded server settings from {}", RESOURCE);
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to read " + RESOURCE, e);
    }
    return conf;
  }

  static void load(Conf conf, InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String section = "";
    String line;
    int lineNo = 0;
    while ((line = reader.readLine()) != null) {
      lineNo++;
      line = line.trim();
      if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
        continue;
      }
      if (line.startsWith("[") && line.endsWith("]")) {
        String name = line.substring(1, line.length() - 1).trim();
        // An empty header such as "[]" returns to the top level, with no prefix.
        section = name.isEmpty() ? "" : name + ".";
        continue;
      }
      int eq = line.indexOf('=');
      // A line with no '=' or with an empty key is rejected, so "=x" fails. Values may be empty
      // and may contain '=', since only the first '=' splits.
      if (eq <= 0) {
        throw new IOException(String.format("Bad line %d of %s: %s", lineNo, RESOURCE, line));
      }
      // For example, under [data] the line "port = 9000" sets data.port to 9000.
      conf.set(section + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
  }
}
