/*
 * Scores a fixed block of 11*2560 samples with a linear model on three log-scaled features. The
 * samples go through TF_TD_PREPROCESSING and then TF_TD_FEATUREEXTRACTION, and the results are
 * packed into one feature vector. Every feature is replaced by its log10, and three chosen entries
 * are combined with fixed weights.
 */
package com.obrozo.thinkgear;

public class MentalEffort {
	public static boolean isProvisioned() { return true; }

	/**
	 * Declared with a return type, so this is an ordinary instance method, not a constructor;
	 * codingdata must hold at least 28160 samples or the copy throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public double MentalEffort(short[] codingdata)
	{
		//model parameter
		double[] param={11.845260043490633,-0.381357581804967,0.849489874366888,0.204202722295334};
		int[] topindex={29,15,20};
		
		//data preprocessing
		double[] sampledata=new double[11*2560];
		for(int i = 0;i<11*2560;i++)
		{
			sampledata[i]=(double)codingdata[i];
		}

		// calculation features
		TF_TD_Libraries Tool = new TF_TD_Libraries();
		TF_TD_Libraries.TF_TD_PREPROCESSING p = Tool.new TF_TD_PREPROCESSING();
		
		sampledata=p.TF_TD_preprocessing(sampledata,512);
		
		//特征提取
		TF_TD_Libraries.TF_TD_FEATUREEXTRACTION t = Tool.new TF_TD_FEATUREEXTRACTION();
		TF_TD_Libraries.FeatureExtrationReturn fer = t.TF_TD_featureextraction(sampledata,512,2,1);
		
		
		//Hjorth
		double hjorth_activity = fer.get_hjorth_activity();			
		double hjorth_mobility = fer.get_hjorth_mobility();
		double hjorth_complexity = fer.get_hjorth_complexity();
		
		//bandpower
		double[] bp_value = fer.get_bp_row_mean();
		fer.get_bp_row_mean();
		
		double[] bp_activity = fer.get_bp_activity();
		double[] bp_mobility = fer.get_bp_mobility();
		double[] bp_complexity = fer.get_bp_complexity();
		
		// Vector order is band powers, the three Hjorth values, then band activity, mobility and
		// complexity; the topindex positions depend on this order.
		double[] feature = new double[bp_value.length+3+bp_activity.length+bp_mobility.length+bp_complexity.length];
		int k=0;
		for(int j=0;j<bp_value.length;j++)
		{
			feature[k]=bp_value[j];
			k++;
		}
		
		feature[k]=hjorth_activity;
		k++;
		feature[k]=hjorth_mobility;
		k++;
		feature[k]=hjorth_complexity;
		k++;
		
		for(int i=0;i<bp_activity.length;i++)
		{
			feature[k]=bp_activity[i];
			k++;
		}
		
		for(int i=0;i<bp_mobility.length;i++)
		{
			feature[k]=bp_mobility[i];
			k++;
		}
		
		for(int i=0;i<bp_complexity.length;i++)
		{
			feature[k]=bp_complexity[i];
			k++;
		}
		//特征值log10
		for(int i=0;i<feature.length;i++)
		{
			// A zero feature becomes -Infinity and a negative one NaN, which then carries into N.
			feature[i]=Math.log10(feature[i]);
		}
		
		//提取待定特征值
		double f1 = feature[topindex[0]-1];
		double f2 = feature[topindex[1]-1];
		double f3 = feature[topindex[2]-1];
		//计算MI值
		double N = param[0]+param[1]*f1+param[2]*f2+param[3]*f3;
		return N;
	}
}
