// Stand-in of the host platform: resource texts; returns the given text, formatted with its args.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    /**
     * resId and project are ignored here; the platform looks its texts up by them.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        // Texts carry {0}-style places; a single quote is literal text, not MessageFormat quoting.
        return MessageFormat.format(text.replace("'", "''"), args);
    }

    public static LocaleString getLocaleString(String text, String resId, String project) {
        return new LocaleString(text);
    }
}
