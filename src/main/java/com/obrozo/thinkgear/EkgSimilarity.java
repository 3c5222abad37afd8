package com.obrozo.thinkgear;

public class EkgSimilarity extends EkgSense{
	
	public EkgSimilarity(EkgParameters params) {
		super(params);
	}
	/**
	 * Get the largest absolute pearson correlation coefficient after two templates
	 * have been created. <p>
	 * @return  the pearson correlation coefficient, or -1 if two templates are not available
	 */
    public double getSimmilarity() {    	
    	// Only when lastTemplateInd is exactly 2 are templates 0 and 1 compared; any other value
    	// gives -1 here and null below.
    	return lastTemplateInd!=2?-1:getSimmilarityArray().maxAbs();      	
    }   
    
    /**
	 * Get  pearson correlation coefficient array of two templates
	 * have been created. <p>
	 * @return  array of pearson correlation coefficients, or null if two templates are not available
	 */
    public DistanceArray getSimmilarityArray() {
    return lastTemplateInd!=2?null:this.templates[0].computeCorr(this.templates[1]);
    }
}
