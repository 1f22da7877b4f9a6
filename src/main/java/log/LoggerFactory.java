package log;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return logapi.LoggerFactory.getLogger(clazz);
    }
}
