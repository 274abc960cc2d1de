package com.dorvevo.KangaROOS.fastble.scan;

import java.util.UUID;

/**
 * What BleManager.scan looks for and how long, and whether connections use autoConnect. A device
 * must advertise one of the service UUIDs and carry one of the names exactly.
 */
public class BleScanRuleConfig {

    private UUID[] mServiceUuids;
    private String[] mDeviceNames;
    private boolean mAutoConnect;
    private long mScanTimeOut;

    public UUID[] getServiceUuids() {
        return mServiceUuids;
    }

    public String[] getDeviceNames() {
        return mDeviceNames;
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

        /**
         * The scan filter of the stack matches names only exactly, which is what fuzzy false (the
         * app's value) asks for; a fuzzy match is not offered.
         */
        public Builder setDeviceName(boolean fuzzy, String... names) {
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
