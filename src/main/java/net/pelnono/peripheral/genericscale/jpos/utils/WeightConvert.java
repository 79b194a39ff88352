package net.pelnono.peripheral.genericscale.jpos.utils;

/**
 * Class to handle weight conversion between common measuring units like grams,
 * ounces and pounds.
 * 
 * 
 */
public class WeightConvert
{

    /**
     * Factors are float, so a round trip such as grams to ounces and back may differ in the last
     * digits.
     */
    private static final float gramToOunces = 0.03527396f;
    private static final float gramToPounds = 0.0022046226f;
    
    /**
     * 0.0625 is 1/16, the inverse of poundsToOunces.
     */
    private static final float ouncesToPounds = 0.0625f;
    
    private static final float ouncesToGrams = 28.349524f;
    
    private static final float poundsToOunces = 16.0f;

    private static final float poundsToGrams = 453.59238f;

    /**
     * Convert from grams to ounces
     * 
     * @param grams
     * @return ounces
     */
    public static float fromGramsToOunces(float grams)
    {
        // Example: 100 g gives about 3.527 oz.
        return grams * gramToOunces;
    }

    /**
     * Convert from grams to pounds
     * 
     * @param grams
     * @return pounds
     */
    public static float fromGramsToPounds(float grams)
    {
        // Example: 1000 g gives about 2.2046 lb.
        return grams * gramToPounds;
    }

    /**
     * Convert from ounces to pounds
     * 
     * @param oz
     * @return pounds
     */
    public static float fromOuncesToPounds(float oz)
    {
    	return oz * ouncesToPounds;
    }

    /**
     * Convert from ounces to grams
     * 
     * @param oz
     * @return grams
     */
    public static float fromOuncesToGrams(float oz)
    {
    	return oz * ouncesToGrams;
    }

    /**
     * Convert from pounds to ounces
     * 
     * @param lbs
     * @return ounces
     */
    public static float fromPoundsToOunces(float lbs)
    {
    	return lbs * poundsToOunces;
    }

    /**
     * Convert from pounds to grams
     * 
     * @param lbs
     * @return grams
     */
    public static float fromPoundsToGrams(float lbs)
    {
    	// Example: 2 lb gives about 907.18 g.
    	return lbs * poundsToGrams;
    }

}
