// Stand-in for the maker's body-fat algorithm library (not served by any registry): only the
// members that the SDK calls.
package com.galvilio.icbodyfatalgorithms;

import java.util.List;

/**
 * Inputs of one calculation. Weight in kg, height in cm, impedances in ohm; for the 8-electrode
 * algorithm imp1 is the trunk, imp2/imp3 the left/right arm and imp4/imp5 the left/right leg.
 */
public class ICBodyFatAlgorithmsParams {
    public float weight;
    public int height;
    public int age;
    public ICBodyFatAlgorithmsSex sex;
    public ICBodyFatAlgorithmsType algType;
    public ICBodyFatAlgorithmsPeopleType peopleType;
    public double imp1;
    public double imp2;
    public double imp3;
    public double imp4;
    public double imp5;
    public List<Double> imps;
}
