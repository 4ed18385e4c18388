/*
 * Filters Android Wi-Fi scan results through a rule list and returns the strongest survivors. A
 * result is kept when at least one mode 1 rule matches it and no mode 0 rule does.
 * strongestResults runs the filter, sorts by signal level and trims to the limit. Inclusion is
 * decided for all results first, then exclusion runs over that selection.
 */
package com.fenrovia.location;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class WifiScanFilter {
    /**
     * Holds FilterRule objects; their order only decides which rule is checked first, since one
     * match per mode settles a result.
     */
    ArrayList entries = new ArrayList();

    /**
     * Sorts by level descending; levels are negative dBm values, so -40 comes before -70.
     */
    private Comparator levelComparator = new Comparator() {
        @Override
        public final int compare(Object a, Object b) {
            return ((ScanResult) b).level - ((ScanResult) a).level;
        }
    };

    /**
     * One rule: mode 1 includes, mode 0 excludes; a null SSID or prefix and a zero hash each match
     * any result, so a rule with all three unset matches everything.
     */
    final class FilterRule {
        private final long bssidHash;
        private final String bssidPrefix;
        private final int mode;
        private WifiScanFilter outer;
        private final String ssid;

        FilterRule(long bssidHash, String ssid, String bssidPrefix, int mode) {
            this.outer = WifiScanFilter.this;
            this.ssid = ssid;
            this.bssidHash = bssidHash;
            this.bssidPrefix = bssidPrefix;
            this.mode = mode;
        }
    }

    /**
     * A limit at or above the filtered size returns the whole sorted list; otherwise subList gives
     * a view of the first limit entries.
     */
    final List<ScanResult> strongestResults(List<ScanResult> scanList, int limit) {
        List filtered = filterByRules(scanList);
        Collections.sort(filtered, this.levelComparator);
        return filtered.size() < limit ? filtered : filtered.subList(0, limit);
    }

    // Mode 1 rules select results, mode 0 rules remove selected results again.
    private ArrayList filterByRules(List list) {
        // Each test must pass for a rule to apply; a failing test sends the loop on to the next
        // rule.
        boolean ssidMatches;
        boolean hashMatches;
        boolean prefixMatches;
        // Each scan result enters filtered at most once, because the rule loop breaks on the first
        // matching mode 1 rule.
        ArrayList filtered = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ScanResult scanResult = (ScanResult) it.next();
            Iterator it2 = this.entries.iterator();
            // A mode 1 rule that does not match moves on to the next rule.
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                FilterRule filterRule = (FilterRule) it2.next();
                if (filterRule.mode == 1) {
                    if (filterRule.ssid == null) {
                        ssidMatches = true;
                    } else if (scanResult.SSID.equals(filterRule.ssid)) {
                        ssidMatches = true;
                    } else {
                        ssidMatches = false;
                    }
                    if (ssidMatches) {
                        if (filterRule.bssidHash == 0) {
                            hashMatches = true;
                        } else if (filterRule.bssidHash == TimedEntry.parseHexKey(scanResult.BSSID)) {
                            hashMatches = true;
                        } else {
                            hashMatches = false;
                        }
                        if (hashMatches) {
                            if (filterRule.bssidPrefix == null) {
                                prefixMatches = true;
                            } else if (scanResult.BSSID.substring(0, 8).equals(filterRule.bssidPrefix)) {
                                prefixMatches = true;
                            } else {
                                prefixMatches = false;
                            }
                            if (prefixMatches) {
                                filtered.add(scanResult);
                                break;
                            }
                            continue;
                        }
                    }
                }
            }
        }
        // Iterating over a copy lets the loop remove from filtered without a
        // ConcurrentModificationException.
        ArrayList selected = new ArrayList(filtered);
        Iterator it3 = selected.iterator();
        while (it3.hasNext()) {
            ScanResult scanResult2 = (ScanResult) it3.next();
            Iterator it4 = this.entries.iterator();
            while (true) {
                if (!it4.hasNext()) {
                    break;
                }
                FilterRule filterRule2 = (FilterRule) it4.next();
                // Exclusion rules use the same three tests, applied only to results some mode 1
                // rule selected.
                if (filterRule2.mode == 0) {
                    if (filterRule2.ssid == null) {
                        ssidMatches = true;
                    } else if (scanResult2.SSID.equals(filterRule2.ssid)) {
                        ssidMatches = true;
                    } else {
                        ssidMatches = false;
                    }
                    if (ssidMatches) {
                        if (filterRule2.bssidHash == 0) {
                            hashMatches = true;
                        } else if (filterRule2.bssidHash == TimedEntry.parseHexKey(scanResult2.BSSID)) {
                            hashMatches = true;
                        } else {
                            hashMatches = false;
                        }
                        if (hashMatches) {
                            if (filterRule2.bssidPrefix == null) {
                                prefixMatches = true;
                            } else if (scanResult2.BSSID.substring(0, 8).equals(filterRule2.bssidPrefix)) {
                                prefixMatches = true;
                            } else {
                                prefixMatches = false;
                            }
                            if (prefixMatches) {
                                // One matching mode 0 rule is enough to drop the result, so the
                                // rule loop stops here.
                                filtered.remove(scanResult2);
                                break;
                            }
                            continue;
                        }
                    }
                }
            }
        }
        // Empty when there are no rules or no mode 1 rule matches any result.
        return filtered;
    }
}
