/*
 * Reads device settings from preferences once into one shared instance and exposes them through
 * getters. load copies two strings as they are and parses three more into a long, an int and a
 * boolean; until load has run, callers see null, 0 and false.
 */
package cert2;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import logapi.Logger;
import logapi.LoggerFactory;
import util.PrefsReader;

public class DeviceConfig {

    public static final Logger log = LoggerFactory.getLogger(DeviceConfig.class);

    public static DeviceConfig instance = new DeviceConfig();

    public String deviceType;
    public String comNo;
    public long webSn;
    public int keyLength;
    public boolean agentGateway;

    public AtomicBoolean loaded = new AtomicBoolean(false);

    public static void load(Context context) {
        // getAndSet flips the flag before anything is read, so only the first call loads, even if
        // it fails partway; later calls never retry.
        if (!instance.loaded.getAndSet(true)) {
            instance.deviceType = PrefsReader.getString(context, "tmc_setting_device_type");
            instance.comNo = PrefsReader.getString(context, "tmc_setting_com_no");
            // The three parses share one try: if webSn fails, keyLength and agentGateway keep 0
            // and false, and the error is only logged.
            try {
                instance.webSn = Long.valueOf(PrefsReader.getString(context, "tmc_setting_web_sn"));
                instance.keyLength = Integer.valueOf(PrefsReader.getString(context, "tmc_setting_key_length"));
                instance.agentGateway = Boolean.valueOf(PrefsReader.getString(context, "tmc_setting_agent_gateway"));
            } catch (Exception ex) {
                log.error("error loading resources", ex);
            }
        }
    }

    public static DeviceConfig getInstance() {
        return instance;
    }

    public String getComNo() {
        return comNo;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public long getWebSn() {
        return webSn;
    }

    public boolean isAgentGateway() {
        return agentGateway;
    }

}
