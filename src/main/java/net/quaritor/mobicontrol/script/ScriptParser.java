/*
 * Splits the script into lines, tokenizes each with one pattern, and turns every non-blank line
 * into a descriptor of its first word and the rest.
 */
package net.quaritor.mobicontrol.script;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a script: one command a line, its name then its arguments, split at spaces unless quoted.
 */
public class ScriptParser {

    /**
     * Quoted text becomes one word without its quotes, so install "My App" 2 gives name install
     * with arguments My App and 2; "" gives an empty argument, and an unclosed quote stays part of
     * a plain word.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    public List<ScriptCommandDescriptor> parse(final String script) {
        final List<ScriptCommandDescriptor> descriptors = new ArrayList<ScriptCommandDescriptor>();
        for (String line : script.split("\r?\n")) {
            final List<String> words = new ArrayList<String>();
            final Matcher matcher = WORD.matcher(line);
            while (matcher.find()) {
                words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
            if (!words.isEmpty()) {
                descriptors.add(new ScriptCommandDescriptor(words.get(0),
                        words.subList(1, words.size()).toArray(new String[0])));
            }
        }
        return descriptors;
    }
}
