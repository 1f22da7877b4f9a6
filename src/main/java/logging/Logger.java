package logging;

/**
 * The logger as CertTask calls it: the common calls plus verbose and a trace with any number of
 * arguments.
 */
public interface Logger extends logapi.Logger {

    void verbose(String format, Object arg);

    void trace(String format, Object... args);
}
