// Stand-in of the host platform: tells whether a text is a plain number.
package kd.bos.algo.datatype;

import java.util.regex.Pattern;

public final class NumberText {

    private static final Pattern NUMBER = Pattern.compile("\\s*[-+]?\\d+(\\.\\d+)?\\s*");

    private NumberText() {
    }

    public static boolean is(String s) {
        return NUMBER.matcher(s).matches();
    }
}
