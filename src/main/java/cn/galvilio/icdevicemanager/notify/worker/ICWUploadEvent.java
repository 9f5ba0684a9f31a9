/*
 * Carries one report from a worker to the manager. type tells how to read data, and worker names
 * the source, so one subscriber can serve every device.
 */
package cn.galvilio.icdevicemanager.notify.worker;

import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

/**
 * What a worker reports about its device: connection, data, device info, history, the answer to
 * a setting command (eventId, with the ICSettingCallBackCode as data) and its own end.
 */
public class ICWUploadEvent extends ICBaseEvent {

    public enum ICWUploadEventType {
        ICWUploadEventTypeConnected,
        ICWUploadEventTypeDisConnected,
        ICWUploadEventTypeUploadData,
        ICWUploadEventTypeUploadDataEx,
        ICWUploadEventTypeUploadDeviceInfo,
        ICWUploadEventTypeUploadHistoryData,
        ICWUploadEventTypeSettingFeedBack,
        ICWUploadEventTypeWorkerOver,
    }

    public ICBaseWorker worker;
    public ICWUploadEventType type;
    /**
     * Its class depends on type, so a reader casts it only after checking type.
     */
    public Object data;
    public Integer eventId;
}
