/*
 * Maps SignalStatistics readings, each parsed as a number when read.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="SignalStatistics")
public class XMLSignalStatistics {

	/**
	 * Every element is required; a missing one makes deserialization throw.
	 */
	@Element(name="Frequency")
	public Integer Frequency;
	
	@Element(name="Quality")
	public Integer Quality;
	
	@Element(name="Strength")
	public Integer Strength;
	
	@Element(name="PWR")
	public Integer pwr;
	
	/**
	 * SNR is the only Double; the rest are Integers, so decimal text in any of them fails the
	 * read.
	 */
	@Element(name="SNR")
	public Double snr;
	
	@Element(name="BER")
	public Integer ber;
	
	@Element(name="MSE")
	public Integer mse;
	
	@Element(name="PER")
	public Integer per;
	
	@Element(name="LNA")
	public Integer LNA;
	
	
}
