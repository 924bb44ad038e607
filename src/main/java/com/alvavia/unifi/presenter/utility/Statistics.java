/*
 * Holds one power reading for a device: an id, a type, a timestamp, current, voltage and
 * consumption. Instances are created only through StatisticsBuilder, and every field except
 * consumption is fixed after construction.
 */
package com.alvavia.unifi.presenter.utility;

import java.io.Serializable;

public class Statistics implements Serializable {

    private String mId;
    private Type mType;
    private long mTimestamp;
    private long mCurrent;
    private long mVoltage;
    private double mConsumption;

    private Statistics(StatisticsBuilder builder) {
        mId = builder.mId;
        mType = builder.mType;
        mTimestamp = builder.mTimestamp;
        mCurrent = builder.mCurrent;
        mVoltage = builder.mVoltage;
        mConsumption = builder.mConsumption;
    }

    public String getId() {
        return mId;
    }

    public Type getType() {
        return mType;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getCurrent() {
        return mCurrent;
    }

    public long getVoltage() {
        return mVoltage;
    }

    public double getConsumption() {
        return mConsumption;
    }

    public void setConsumption(double consumption) {
        mConsumption = consumption;
    }

    /**
     * Each type carries a fixed integer code, 0 for SINGLE and 1 for ACCUMULATION, which value()
     * returns.
     */
    public enum Type {
        SINGLE(0),
        ACCUMULATION(1);

        private int value;
        Type(final int newValue) {
            value = newValue;
        }
        public int value() { return value; }
    }

    public static class StatisticsBuilder {
        private String mId;
        private Type mType;
        private long mTimestamp;
        private long mCurrent;
        private long mVoltage;
        private double mConsumption;

        /**
         * All six values must be given up front; each call to build creates a new Statistics from
         * them.
         */
        public StatisticsBuilder(
                String id,
                Type type,
                long timestamp,
                long current,
                long voltage,
                double consumption) {
            mId = id;
            mType = type;
            mTimestamp = timestamp;
            mCurrent = current;
            mVoltage = voltage;
            mConsumption = consumption;
        }

        public Statistics build() {
            return new Statistics(this);
        }
    }
}
