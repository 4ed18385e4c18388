package com.fenrovia.location;

import java.util.Comparator;

final class FixRecord 
{
	int level = 0;
	
	String code;
	
	String label;
	
	String kind;
	
	String note;
	
	long timestamp = 0L;
	
	int quality = 0;
	
	int status = 0;
	
	double latitude;
	
	double longitude;	

	static int MODE_ONE = 1;
	
	static int MODE_TWO = 2;
	
	static int MODE_THREE = 3;
	
	long order = 0L;
	
	IndoorMap floor;
	
	String wifiMac;
	
	String wifiSsid;
	
	int wifiPower;
	
	String bleMac;
	
	/**
	 * Sorts ascending by order. Explicit comparisons avoid the overflow that subtracting two longs
	 * and casting to int could cause.
	 */
	static final class OrderComparator implements Comparator
	{

		@Override
		public int compare(Object fixOne, Object fixTwo) 
		{
			FixRecord one = (FixRecord) fixOne, two = (FixRecord) fixTwo;
			
			if(one.order > two.order) return 1;
			else if(one.order == two.order) return 0;
			
			return -1;
		}
		
	}
	
	/**
	 * Sorts ascending by timestamp, and equal timestamps compare as 0.
	 */
	static final class TimestampComparator implements Comparator
	{

		@Override
		public int compare(Object fixOne, Object fixTwo) {
			FixRecord one = (FixRecord) fixOne, two = (FixRecord) fixTwo;
			
			if(one.timestamp > two.timestamp) return 1;
			else if(one.timestamp == two.timestamp) return 0;
			
			return -1;
		}
		
	}
}
