package com.melnolia.powerbooster.AppPowerUsage.service;

import java.io.Serializable;

/**
 * One uid's energy as handed over by the counter service. The service fills uid and totalEnergy;
 * the reader sets key, unit and percentage. Sorting puts the largest percentage first.
 */
public class UidInfo implements Serializable, Comparable<UidInfo> {
    /**
     * Changing this makes instances serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    public int uid;
    public double key;
    public String unit;
    public double totalEnergy;
    public double percentage;

    public UidInfo() {
    }

    public UidInfo(int uid, double totalEnergy) {
        this.uid = uid;
        this.totalEnergy = totalEnergy;
    }

    @Override
    public int compareTo(UidInfo another) {
        // The arguments are swapped for descending order: 30.0 sorts before 10.0.
        return Double.compare(another.percentage, percentage);
    }
}
