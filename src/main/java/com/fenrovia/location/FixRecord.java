package com.fenrovia.location;

import java.util.Comparator;

final class FixRecord 
{
	int level = 0;
	
	String code;
	
	String label;
	
	String kind;
	
	String bleName;
	
	long bleId = 0L;
	
	int beaconType = 0;
	
	int status = 0;
	
	double latitude;
	
	double longitude;	

	static int TYPE_WIFI = 1;
	
	static int TYPE_BLE = 2;
	
	static int TYPE_WIFI_BLE = 3;
	
	long wifiId = 0L;
	
	IndoorMap floor;
	
	String wifiMac;
	
	String wifiSsid;
	
	int wifiPower;
	
	String bleMac;
	
	/**
	 * Sorts ascending by Wi-Fi id. Explicit comparisons avoid the overflow that subtracting two longs
	 * and casting to int could cause.
	 */
	static final class WifiIdComparator implements Comparator
	{

		@Override
		public int compare(Object fixOne, Object fixTwo) 
		{
			FixRecord one = (FixRecord) fixOne, two = (FixRecord) fixTwo;
			
			if(one.wifiId > two.wifiId) return 1;
			else if(one.wifiId == two.wifiId) return 0;
			
			return -1;
		}
		
	}
	
	/**
	 * Sorts ascending by BLE id, and equal ids compare as 0.
	 */
	static final class BleIdComparator implements Comparator
	{

		@Override
		public int compare(Object fixOne, Object fixTwo) {
			FixRecord one = (FixRecord) fixOne, two = (FixRecord) fixTwo;
			
			if(one.bleId > two.bleId) return 1;
			else if(one.bleId == two.bleId) return 0;
			
			return -1;
		}
		
	}
}
