/*
 * Plain holder for a city name, a city code and a map from string keys to string lists.
 */
package com.fenvator.cardnfc;

import java.util.ArrayList;
import java.util.HashMap;

public class CityStruct
{
	public String mXmlCityName = null;
	public String mXmlCityCode = null;
	public HashMap<String, ArrayList<String>> mExecCmd = null;
}
