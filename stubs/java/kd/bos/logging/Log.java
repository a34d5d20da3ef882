/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.logging;

/** Writes to standard error; {@code {}} placeholders take the arguments in order, a trailing Throwable is printed. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String fmt, Object... args) {
        write("INFO", fmt, args);
    }

    public void warn(String fmt, Object... args) {
        write("WARN", fmt, args);
    }

    public void error(String fmt, Object... args) {
        write("ERROR", fmt, args);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), t);
    }

    private void write(String level, String fmt, Object... args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        String text = String.valueOf(fmt);
        int from = 0;
        int i = 0;
        for (int at; args != null && i < args.length && (at = text.indexOf("{}", from)) >= 0; i++) {
            sb.append(text, from, at).append(args[i]);
            from = at + 2;
        }
        System.err.println(sb.append(text.substring(from)));
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
