/*
 * Same record as ICWeightData; only its type marks it as a stored weighing.
 */
package cn.galvilio.icdevicemanager.model.data;

/**
 * A weighing that the scale stored while no app was connected. The SDK does not compute its body
 * composition; reCalcBodyFatWithWeightData does, for the user it belongs to.
 */
public class ICWeightHistoryData extends ICWeightData {

    @Override
    public ICWeightHistoryData clone() {
        // The cast holds because Object.clone keeps the runtime class, and no try is needed
        // because the parent's clone throws no checked exception.
        return (ICWeightHistoryData) super.clone();
    }
}
