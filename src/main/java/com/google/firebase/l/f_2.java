package com.google.firebase.l;

public interface f_2 {

    /**
     * Heartbeat kind. c() returns its fixed code, from 0 for NONE to 3 for COMBINED.
     */
    enum a {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);
        
        private final int b;

        private a(int value) {
            this.b = value;
        }

        public int c() {
            return this.b;
        }
    }

    a a(String str);
}
