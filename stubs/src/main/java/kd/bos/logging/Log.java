// Stand-in of the host platform: a logger that writes through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final String name;
    private final Logger logger;

    Log(String name) {
        this.name = name;
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        logger.logp(Level.INFO, name, null, msg);
    }

    /** "{}" in the text is replaced by the arguments in turn. */
    public void info(String format, Object... args) {
        if (logger.isLoggable(Level.INFO)) {
            logger.logp(Level.INFO, name, null, fill(format, args));
        }
    }

    public void error(Throwable e) {
        logger.logp(Level.SEVERE, name, null, String.valueOf(e), e);
    }

    /** A Throwable argument is logged with its stack trace; any other value after the text. */
    public void error(String msg, Object arg) {
        if (arg instanceof Throwable) {
            logger.logp(Level.SEVERE, name, null, msg, (Throwable) arg);
        } else {
            logger.logp(Level.SEVERE, name, null, msg.contains("{}") ? fill(msg, arg) : msg + arg);
        }
    }

    private static String fill(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        return sb.toString();
    }
}
