/*
 * Pairs a measurement step with that step's data, an Object whose class depends on step.
 */
package cn.galvilio.icdevicemanager.notify.worker.model.upload;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * A measurement step and the data of that step.
 */
public class ICWUUploadDataExModel {
    public ICConstant.ICMeasureStep step;
    public Object model;
}
