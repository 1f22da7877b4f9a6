package z1;

/**
 * Factory of b_2 loggers.
 */
public class c_2 {

    public static b_2 i(Class<?> clazz) {
        return logapi.LoggerFactory.getLogger(clazz);
    }
}
