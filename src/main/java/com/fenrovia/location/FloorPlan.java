/*
 * Holds the floors of one plan and reads plan data from XML with a pull parser. loadFloorList
 * reads floorlist.xml from a directory, builds IndoorMap entries, sorts them and appends a display
 * label for each. parseBeacon reads one beacon element into a FixRecord and looks up its FLOOR tag
 * in the floors already loaded, so floors must be loaded before beacons are parsed. skipElement
 * lets both parsers step over elements they don't handle. The current floor is kept apart and is
 * set, read and cleared on its own.
 */
package com.fenrovia.location;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class FloorPlan {

	String planName;
	String planLabel;
	private boolean dirty = false;
	IndoorMap defaultFloor = new IndoorMap(this, "0", "initial", "initail",  0);
	ArrayList<IndoorMap> floors = new ArrayList<IndoorMap>();
	ArrayList<TimedEntry> positions = new ArrayList<TimedEntry>();
	private ArrayList<String> displayItems = new ArrayList<String>();//floor list

	ArrayList<FixRecord> beaconItems = new ArrayList<FixRecord>();


	ArrayList<Object> listeners = new ArrayList<Object>();

	private IndoorMap currentFloor = null;
	/**
	 * Stays true from setCurrentFloor until clearCurrentFloor, and getCurrentFloor returns null
	 * whenever it is false.
	 */
	private boolean hasCurrentFloor = false;
	File floorFile = null;

	/**
	 * Negative numbers become basement labels and positive ones floor labels, zero-padded below
	 * ten: -3 gives "B03", -12 gives "B12", 0 gives "Lobby", 7 gives "F07" and 15 gives "F15". The
	 * branches cover every int, so the result is never null.
	 */
	private static String floorLabel(int floor) {
		String returnFloor = null;
		if(floor <= -10) {
			returnFloor = new StringBuilder("B").append(Integer.toString(-floor)).toString();
		} else if ((floor > -10) && (floor < 0)) {
			returnFloor = new StringBuilder("B0").append(Integer.toString(-floor)).toString();
		} else if (floor == 0) {
			returnFloor = "Lobby";
		} else if ((floor < 10) && (floor > 0)) {
			returnFloor = new StringBuilder("F0").append(Integer.toString(floor)).toString();
		} else if (floor >= 10) {
			returnFloor = new StringBuilder("F").append(Integer.toString(floor)).toString();
		}
		return returnFloor;
	}

	final void setCurrentFloor(final IndoorMap floor) {
		this.currentFloor = floor;
		this.hasCurrentFloor = true;
	}

	final IndoorMap getCurrentFloor() {
		if(!hasCurrentFloor) {
			return null;
		}
		return this.currentFloor;
	}

	final void clearCurrentFloor() {
		this.currentFloor = null;
		this.hasCurrentFloor = false;
	}

	FloorPlan(String name, String label) {
		this.planName = name;
		this.planLabel = label;
		// This entry sits at index 0, ahead of the floor labels that loadFloorList appends.
		this.displayItems.add(0, "+ FLOOR");
	}

	/**
	 * Builds the floor list from floorlist.xml in the given directory.
	 */
	final boolean loadFloorList(File directory)  throws Exception {
		IndoorMap floor = null;
		// A missing or unreadable directory or file returns false and leaves floors unchanged,
		// while malformed XML or a non-numeric number attribute throws instead.
		if (!directory.isDirectory() || !directory.canRead()) {
			return false;
		}
		File f = new File(directory, "floorlist.xml");
		if (!f.exists()) {
			return false; // Does not exist
		}
		FileInputStream fis = new FileInputStream(f);
		InputStreamReader sreader = new InputStreamReader(fis);
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(sreader);
			parser.nextTag();
			// The root element must be FloorList with no namespace, or require throws.
			parser.require(XmlPullParser.START_TAG, "", "FloorList");
			// The loop ends at the closing FloorList tag, because each floor's own end tag is
			// consumed at the nextTag below and other elements are consumed by skipElement.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				if (name.equals("floor")) {
					String id = "0";
					String desc = null;
					String floorName = null;
					int floorNum = 0;
					for (int index = 0; index < parser.getAttributeCount(); index++) {
						if (parser.getAttributeName(index).equals("id")) {
							id = parser.getAttributeValue(index);
						} else if (parser.getAttributeName(index).equals("number")) {
							floorNum = Integer.parseInt(parser.getAttributeValue(index));
						} else if (parser.getAttributeName(index).equals("desc")) {
							desc = parser.getAttributeValue(index);
						} else if (parser.getAttributeName(index).equals("name")) {
							floorName = parser.getAttributeValue(index);
						}
					}
					// A floor is kept only when it has an id other than "0" and a name. A missing
					// number attribute leaves the floor number at 0.
					if (!id.equals("0")) {
						if (floorName != null)
							floor = new IndoorMap(this, id, floorName, desc, floorNum);
					}
					if (floor != null)
						this.floors.add(floor);
					floor = null;
					// Moves onto the floor's end tag so the outer loop never sees it. This assumes
					// a floor element has no child elements.
					parser.nextTag();
				} else {
					skipElement(parser);
				}

			}
		} finally {
			// Closing the reader also closes the underlying FileInputStream.
			sreader.close();
		}
		// Sorts by IndoorMap's natural ordering. Each call appends to floors and displayItems, so
		// loading twice duplicates entries.
		Collections.sort(floors);// Sorting FloorList
		Iterator<IndoorMap> iter = floors.iterator();
		while(iter.hasNext()) {
			floor = iter.next();
			// A floor numbered 2 with code "East" shows as "F02   East". Without a code it shows
			// as "F02".
			if((floor.mapCode != null) && !floor.mapCode.isEmpty()) {
				this.displayItems.add(floorLabel(floor.mapId) + "   " + floor.mapCode);
			}
			else {
				this.displayItems.add(floorLabel(floor.mapId));
			}
		}

		return true;
	}

	/**
	 * Parses a beacon element and its tag children into a FixRecord.
	 * @return the record, or null if the ids required by its beacon type are missing
	 */
	final FixRecord parseBeacon(final XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int beaconType = 0;
		String wfMAC = "", blMAC = "", wfSSID = "", blName = "";
		long wfID = 0, blID = 0;
		IndoorMap floor = null;
		int wfPower = 0, blPower = 0;
		double latitude = 0, longitude = 0;
		// Latitude and longitude stay 0 when their attributes are absent.
		for (int index = 0; index < parser.getAttributeCount(); index++) {
			if (parser.getAttributeName(index).equals("lat")) {
				latitude = Double.parseDouble(parser.getAttributeValue(index));
			} else if (parser.getAttributeName(index).equals("lon")) {
				longitude = Double.parseDouble(parser.getAttributeValue(index));
			}
		}
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("tag")) {
				// Each tag carries its key as the first attribute and its value as the second, and
				// keys are matched without regard to case. Unknown keys are ignored.
				if (parser.getAttributeValue(0).equalsIgnoreCase("BEACON_TYPE")) {
					beaconType = Integer.parseInt(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("MAC_WIFI")) {
					wfMAC = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("ID_WIFI")) {
					wfID = Long.parseLong(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("WIFI_SSID")) {
					wfSSID = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("POW_WIFI")) {
					wfPower = Integer.parseInt(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("MAC_BTLE")) {
					blMAC = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("ID_BTLE")) {
					blID = Long.parseLong(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("NAME_BTLE")) {
					blName = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("POW_BTLE")) {
					blPower = Integer.parseInt(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("FLOOR")) {
					// The floor is resolved by matching mapId against the loaded floors. With no
					// match, or before loadFloorList has run, it stays null.
					int fNumber = Integer.parseInt(parser.getAttributeValue(1));
					Iterator<IndoorMap> iter = floors.iterator();
					while(iter.hasNext()) {
						IndoorMap candidate = iter.next();
						if(candidate.mapId == fNumber) {
							floor = candidate;
							break;
						}
					}
				}
				// Moves onto the tag's end tag, which assumes tag elements have no children.
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}


		//Here is a validation process: otherwise, beaconRecord is worthless.
		FixRecord returnFix = new FixRecord();
		// A Wi-Fi beacon needs a nonzero WiFi id, a BLE beacon a nonzero BLE id, and a combined one both. Any
		// other combination returns null.
		if ((beaconType == FixRecord.TYPE_WIFI) && (wfID != 0)) {
			returnFix.longitude = longitude;
			returnFix.latitude = latitude;
			returnFix.floor = floor;
			returnFix.wifiMac = wfMAC;
			returnFix.wifiId = wfID;
			returnFix.wifiSsid = wfSSID;
			returnFix.wifiPower = wfPower;
			returnFix.beaconType = beaconType;
		}
		else if ((beaconType == FixRecord.TYPE_BLE) && (blID != 0)) {
			returnFix.longitude = longitude;
			returnFix.latitude = latitude;
			returnFix.floor = floor;
			returnFix.bleMac = blMAC;
			returnFix.bleId = blID;
			returnFix.bleName = blName;
			returnFix.level = blPower;
			returnFix.beaconType = beaconType;
		}
		else if ((beaconType == FixRecord.TYPE_WIFI_BLE) && (blID != 0) && (wfID != 0)) {
			returnFix.longitude = longitude;
			returnFix.latitude = latitude;
			returnFix.floor = floor;
			returnFix.wifiMac = wfMAC;
			returnFix.wifiId = wfID;
			returnFix.wifiSsid = wfSSID;
			returnFix.wifiPower = wfPower;
			returnFix.bleMac = blMAC;
			returnFix.bleId = blID;
			returnFix.bleName = blName;
			returnFix.level = blPower;
			returnFix.beaconType = beaconType;
		}
		else {//Return null if no valid data.
			returnFix = null;
		}
		return returnFix;

	}


	/**
	 * Must be called on a START_TAG, or it throws IllegalStateException. It counts depth and
	 * returns once the matching end tag is consumed. For example, <a><b/></a> goes to depth 1 at
	 * a, 2 at b's start, 1 at b's end and 0 at a's end.
	 */
	private static void skipElement(final XmlPullParser parser)
			throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG)
			throw new IllegalStateException();
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG :
					depth--;
					break;
				case XmlPullParser.START_TAG :
					depth++;
					break;
			}
		}
	}

}
