/*
 * Holds one range as two mutable public fields; nothing checks that begin comes before end.
 */
package com.calrelix.emdm.pcpchild.classtime;

/**
 * One class-time range, begin and end in milliseconds since the epoch.
 */
public class ClassTimeRange {

    public long begin;
    public long end;

    public ClassTimeRange(long begin, long end) {
        this.begin = begin;
        this.end = end;
    }
}
