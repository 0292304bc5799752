package com.google.firebase.heartbeatinfo;

public interface HeartBeatInfo {

    /**
     * Heartbeat kind. getCode() returns its fixed code, from 0 for NONE to 3 for COMBINED.
     */
    enum HeartBeat {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);
        
        private final int code;

        private HeartBeat(int value) {
            this.code = value;
        }

        public int getCode() {
            return this.code;
        }
    }

    HeartBeat getHeartBeatCode(String heartBeatTag);
}
