/*
 * Carries memory and condition details about a running process and writes them to a buffer in a
 * fixed field order that a reader must follow.
 */
package net.quaritor.mobicontrol.appcontrol.appinfo;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;

public class RunningProcessDetailsInfo {
    private String[] packages;

    private long memDalvik;

    private long memNative;

    private long memOther;

    private int condition;

    private String causeComponentName;

    private String conditionMsg;

    /**
     * The field order is the wire layout: the package count and names, the three memory values,
     * the condition, then the two strings. A null array writes a count of 0, so a reader sees it
     * the same as an empty array. For two packages, the count 2 is followed by both names.
     */
    public SotiDataBuffer serialize(final SotiDataBuffer dst) throws IOException {
        if (packages != null) {
            dst.writeInt(packages.length);
            for (String pckg : packages) {
                dst.writeString(pckg);
            }
        } else {
            dst.writeInt(0);
        }
        // The memory values are held as long and written with the unsigned-int writer.
        dst.writeUnsignedInt(memDalvik);
        dst.writeUnsignedInt(memNative);
        dst.writeUnsignedInt(memOther);
        dst.writeInt(condition);
        dst.writeString(causeComponentName);
        dst.writeString(conditionMsg);

        // Returns the same buffer so that calls can be chained.
        return dst;
    }

    public String[] getPackages() {
        return packages;
    }

    public void setPackages(final String[] packages) {
        this.packages = packages;
    }

    public long getMemDalvik() {
        return memDalvik;
    }

    public void setMemDalvik(final long memDalvik) {
        this.memDalvik = memDalvik;
    }

    public long getMemNative() {
        return memNative;
    }

    public void setMemNative(final long memNative) {
        this.memNative = memNative;
    }

    public long getMemOther() {
        return memOther;
    }

    public void setMemOther(final long memOther) {
        this.memOther = memOther;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(final int condition) {
        this.condition = condition;
    }

    public String getCauseComponentName() {
        return causeComponentName;
    }

    public void setCauseComponentName(final String causeComponentName) {
        this.causeComponentName = causeComponentName;
    }

    public String getConditionMsg() {
        return conditionMsg;
    }

    public void setConditionMsg(final String conditionMsg) {
        this.conditionMsg = conditionMsg;
    }
}
