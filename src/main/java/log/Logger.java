package log;

/**
 * The logger under the name DeviceConfig uses; the calls are those of logapi.Logger.
 */
public interface Logger extends logapi.Logger {
}
