package z1;

import logapi.Logger;

/**
 * The logger under the one-letter level calls of TmcService, SignedHttpClient and the certificate
 * database; each call goes to the logapi.Logger call of its level.
 */
public interface b_2 extends Logger {

    /** info, any number of arguments */
    default void a(String format, Object... args) {
        info(format, args);
    }

    /** debug, one argument */
    default void d(String format, Object arg) {
        debug(format, arg);
    }

    /** debug, any number of arguments */
    default void f(String format, Object... args) {
        debug(format, args);
    }

    /** debug, two arguments */
    default void g(String format, Object arg1, Object arg2) {
        debug(format, arg1, arg2);
    }

    /** info, no argument */
    default void j(String msg) {
        info(msg);
    }

    /** trace, one argument */
    default void l(String format, Object arg) {
        trace(format, arg);
    }

    /** error with its cause */
    default void m(String msg, Throwable t) {
        error(msg, t);
    }

    /** debug, no argument */
    default void n(String msg) {
        debug(msg, (Object[]) null);
    }

    /** warn, no argument */
    default void o(String msg) {
        warn(msg);
    }

    /** debug, one argument */
    default void p(String format, Object arg) {
        debug(format, arg);
    }

    /** trace, two arguments */
    default void q(String format, Object arg1, Object arg2) {
        trace(format, arg1, arg2);
    }
}
