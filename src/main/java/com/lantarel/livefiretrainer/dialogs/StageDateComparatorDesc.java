/*
 * Orders summaries by stringID in descending order, by negating the ascending string comparison of
 * the two stringIDs.
 */
package com.lantarel.livefiretrainer.dialogs;

import java.util.Comparator;

public class StageDateComparatorDesc implements Comparator<StageSummary> {

    @Override
    public int compare(StageSummary object1, StageSummary object2) {
        String o1 = object1.getStringID();
        String o2 = object2.getStringID();
        return -(o1.compareTo(o2));
    }


}
