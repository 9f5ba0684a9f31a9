// Stand-in for the maker's body-fat algorithm library (not served by any registry): only the
// members that the SDK calls.
package com.galvilio.icbodyfatalgorithms;

public enum ICBodyFatAlgorithmsSex {
    Male,
    Female;

    /**
     * Takes the SDK's sex code (ICSexType ordinal: 0 unknown, 1 male, 2 female); anything but 1
     * is Female.
     */
    public static ICBodyFatAlgorithmsSex valueOf(int code) {
        return code == 1 ? Male : Female;
    }
}
