package com.dorvevo.KangaROOS.fastble.scan;

import java.util.UUID;

/**
 * What BleManager.scan looks for and how long, and whether connections use autoConnect. A device
 * must advertise one of the service UUIDs and carry one of the names (exactly, or containing it
 * when fuzzy); an empty list of either accepts any.
 */
public class BleScanRuleConfig {

    private UUID[] mServiceUuids = new UUID[0];
    private String[] mDeviceNames = new String[0];
    private boolean mFuzzy = false;
    private boolean mAutoConnect = false;
    private long mScanTimeOut = 10 * 1000;

    public UUID[] getServiceUuids() {
        return mServiceUuids;
    }

    public String[] getDeviceNames() {
        return mDeviceNames;
    }

    public boolean isFuzzy() {
        return mFuzzy;
    }

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public static class Builder {

        private final BleScanRuleConfig mConfig = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            mConfig.mServiceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            mConfig.mFuzzy = fuzzy;
            mConfig.mDeviceNames = names;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            mConfig.mAutoConnect = autoConnect;
            return this;
        }

        /**
         * In milliseconds: the scan stops and reports its devices after this long.
         */
        public Builder setScanTimeOut(long timeOut) {
            mConfig.mScanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return mConfig;
        }
    }
}
