// Stand-in for the maker's body-fat algorithm library (not served by any registry): only the
// members that the SDK calls.
package com.galvilio.icbodyfatalgorithms;

public enum ICBodyFatAlgorithmsType {
    FourElectrode,
    EightElectrode;

    /**
     * Takes the SDK's algorithm code (ICBFAType value). Codes 8 and 10 are the 8-electrode
     * algorithms, whose results include the segments.
     */
    public static ICBodyFatAlgorithmsType valueOf(int code) {
        return code == 0x08 || code == 0x0A ? EightElectrode : FourElectrode;
    }
}
