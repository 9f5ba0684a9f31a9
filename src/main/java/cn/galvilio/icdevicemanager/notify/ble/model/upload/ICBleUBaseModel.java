/*
 * Common base of the answer models, which also holds the property flags combined in
 * ICBleCharacteristicModel.property.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * Base of the results that the BLE handler reports.
 */
public class ICBleUBaseModel {

    /**
     * Characteristic properties as bit flags; a characteristic's property is their OR.
     */
    public enum ICBleCharacteristicProperty {
        /**
         * Value 0 sets no bit, so testing a mask against it with & always gives 0.
         */
        ICBleCharacteristicPropertyUnSupport(0),
        ICBleCharacteristicPropertyWriteWithoutResponse(1),
        ICBleCharacteristicPropertyRead(2),
        ICBleCharacteristicPropertyWrite(4),
        ICBleCharacteristicPropertyNotify(8);

        private final int value;

        ICBleCharacteristicProperty(int value) {
            this.value = value;
        }

        /**
         * Returns the bit, to be ORed into a property mask or tested against one with &.
         */
        public int getValue() {
            return value;
        }
    }
}
