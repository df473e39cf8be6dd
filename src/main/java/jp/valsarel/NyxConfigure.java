/*
 * Loads one properties file, found through the nyx.home and nyx.conf JVM system properties, into a
 * single process-wide instance on first use. Every public static method calls init first, which
 * builds that instance only while the shared field is still null. Configure reads the file, sets
 * nyx.home and nyx.conf to the resolved paths, then expands ${key} macros in repeated passes
 * before the public methods read any value.
 */
package jp.valsarel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NyxConfigure {

    /**
     * Stays null until a Configure is built without error; if the constructor throws, nothing is
     * assigned and the next call tries again.
     */
    private static Configure conf;

    private static void init() throws IOException {
        if (conf != null) {
            return;
        }

        conf = new Configure();
    }

    public static String getProperty(final String key) throws IOException {
        init();
        return NyxConfigure.conf.configure.getProperty(key);
    }

    public static String getProperty(final String key, final String defaultValue) throws IOException {
        init();
        return NyxConfigure.conf.configure.getProperty(key, defaultValue);
    }

    public static Set<?> keySet() throws IOException {
        init();
        return NyxConfigure.conf.configure.keySet();
    }

    public static void store(final OutputStream out, final String comments) throws IOException {
        init();
        NyxConfigure.conf.configure.store(out, comments);
    }

    public static void store(final Writer out, final String comments) throws IOException {
        init();
        NyxConfigure.conf.configure.store(out, comments);
    }

    public static File getNyxHome() throws IOException {
        init();
        return NyxConfigure.conf.nyxHome;
    }

    public static File getNyxConf() throws IOException {
        init();
        return NyxConfigure.conf.nyxConf;
    }

    private static class Configure {

        /**
         * Group 1 captures the text between '${' and the first '}' as the key to look up; '${}'
         * does not match because at least one character is required.
         */
        private static final Pattern macro = Pattern.compile("\\$\\{([^\\}]+)\\}");

        private Properties configure = new Properties();
        private File nyxHome;
        private File nyxConf;

        private Configure() throws IOException {
            final String nyxHomeValue = System.getProperty("nyx.home");
            if (nyxHomeValue == null) {
                throw new IOException("\"nyx.home\" JVM property is not set.");
            }
            this.nyxHome = new File(nyxHomeValue).getAbsoluteFile();
            // Uses the nyx.conf system property as the path when it is set, otherwise
            // nyxHome/conf/nyx.properties, because File resolves the child under the parent
            // despite the leading slash.
            this.nyxConf =
                    new File(System.getProperty("nyx.conf",
                            new File(this.nyxHome, "/conf/nyx.properties").getAbsolutePath()));

            final Properties conf = new Properties();
            // Loads into a local Properties so values reach configure only through initEnveloment.
            conf.load(new FileInputStream(this.nyxConf));
            // These two values replace any in the file, with backslashes turned into '/'.
            conf.setProperty("nyx.home", this.nyxHome.getAbsolutePath().replace('\\', '/'));
            conf.setProperty("nyx.conf", this.nyxConf.getAbsolutePath().replace('\\', '/'));
            initEnveloment(conf, true);
        }

        /**
         * ${key} 形式のマクロを configure の値で展開し、マクロが無くなるか展開できなくなるまで繰り返す
         */
        private void initEnveloment(final Properties conf, final boolean firstPass) {
            boolean foundMacro = false;
            for (final Object key : conf.keySet()) {
                if (!(key instanceof String)) {
                    continue;
                }
                final String value = conf.getProperty((String) key);
                final Matcher macroMt = macro.matcher(value);
                if (macroMt.find()) {
                    foundMacro = true;
                    break;
                }
            }
            // On recursive passes conf is configure itself, so the copy is skipped there.
            if (!foundMacro) {
                if (conf != this.configure) {
                    this.configure.putAll(conf);
                }
                return;
            }

            // Only the first ${key} in each value is expanded per pass, and the recursion repeats
            // passes while a pass replaced something. For example, with a=${b}/x and b=/opt, pass
            // one copies both values unchanged because configure starts empty, and pass two gives
            // a=/opt/x. A macro that names no key stays as text.
            boolean replaced = false;
            for (final Object key : conf.keySet()) {
                if (!(key instanceof String)) {
                    continue;
                }
                String value = conf.getProperty((String) key);
                final Matcher macroMt = macro.matcher(value);
                if (macroMt.find()) {
                    String replacement = this.configure.getProperty(macroMt.group(1));
                    if (replacement != null) {
                        // This quotes '$' and '\' so replaceFirst reads the value literally.
                        replacement = Matcher.quoteReplacement(replacement);
                        value = macroMt.replaceFirst(replacement);
                        replaced = true;
                    }
                }
                // Every String key is stored, expanded or not, so a later key in the same loop can
                // already use values stored earlier in iteration order.
                this.configure.put(key, value);
            }
            // The first pass always recurses so that macros missed while configure was still
            // filling get another try; later passes recurse only when something changed, so a
            // macro naming an absent key ends the recursion instead of looping.
            if (firstPass || replaced) {
                initEnveloment(this.configure, false);
            }
        }
    }
}
