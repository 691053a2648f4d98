// Stand-in for the business platform: hands out loggers, silent unless -Dpmm.log=true (then to standard error).
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String message) {
                if (Boolean.getBoolean("pmm.log")) {
                    System.err.println(level + " " + name + ": " + message);
                }
            }

            @Override
            public void info(String message) {
                write("INFO", message);
            }

            @Override
            public void warn(String message) {
                write("WARN", message);
            }

            @Override
            public void warn(String message, Object... args) {
                // The arguments are ignored here, so the message is written as given; the
                // platform's logger fills them into it.
                write("WARN", message);
            }

            @Override
            public void error(String message) {
                write("ERROR", message);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", message + ": " + t);
            }
        };
    }
}
