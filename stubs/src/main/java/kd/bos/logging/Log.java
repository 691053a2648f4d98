// Stand-in for the business platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void warn(String message);

    void warn(String message, Object... args);

    void error(String message);

    void error(String message, Throwable t);
}
