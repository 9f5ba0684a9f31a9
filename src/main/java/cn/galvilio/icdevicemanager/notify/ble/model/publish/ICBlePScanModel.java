/*
 * The constructor stores both collections as given, and the accessors return them without copying,
 * so changes the caller makes afterwards show through.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

import java.util.List;
import java.util.Map;

/**
 * The service UUIDs that a scan filters on, or the service (the key) whose characteristics are
 * to be discovered.
 */
public class ICBlePScanModel extends ICBlePBaseModel {
    private final List<String> _services;
    /**
     * Can be null, as for a plain scan that filters only on services.
     */
    private final Map<String, List<String>> _characteristics;

    public ICBlePScanModel(List<String> services, Map<String, List<String>> characteristics) {
        _services = services;
        _characteristics = characteristics;
    }

    public List<String> services() {
        return _services;
    }

    public Map<String, List<String>> characteristics() {
        return _characteristics;
    }
}
