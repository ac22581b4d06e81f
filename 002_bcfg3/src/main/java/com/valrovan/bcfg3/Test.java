/*
 * Runs Encoder.validate on one fixed XML source and encoded file, printing any exception.
 */
package com.valrovan.bcfg3;

public class Test {

	public static void main(String[] args) {
		try {
			Encoder.validate("C:/workspace_ams2/bcfg3/build/searchCombined.xml", "C:/workspace_ams2/bcfg3/build/searchCombined.zbd");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
