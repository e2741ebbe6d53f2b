/*
 * Orders StageSummary objects by stage master name using String.compareTo, which is
 * case-sensitive, so uppercase names sort first.
 */
package com.lantarel.livefiretrainer;

import com.lantarel.livefiretrainer.dialogs.StageSummary;

import java.util.Comparator;

public class StageSummaryComparator implements Comparator<StageSummary> {

    @Override
    public int compare(StageSummary o1, StageSummary o2) {

        return o1.getStageMasterName().compareTo(o2.getStageMasterName());
    }
}
