// Stand-in for the maker's body-fat algorithm library (not served by any registry): only the
// members that the SDK calls.
package com.galvilio.icbodyfatalgorithms;

public enum ICBodyFatAlgorithmsPeopleType {
    Normal,
    Sportsman;

    /**
     * Takes the SDK's people type code (ICPeopleType ordinal: 0 normal, 1 sportsman).
     */
    public static ICBodyFatAlgorithmsPeopleType valueOf(int code) {
        return code == 1 ? Sportsman : Normal;
    }
}
