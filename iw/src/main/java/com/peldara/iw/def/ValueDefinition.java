/*
 * Integer codes for cellular modes, with a lookup from code to constant.
 */
package com.peldara.iw.def;

public class ValueDefinition {

    /** The cellular mode a device reports in its keep-alive. */
    public enum CELLUAR_MODE {
        UNKNOWN(0), GSM(1), GPRS(2), EDGE(3), UMTS(4), HSDPA(5), HSUPA(6), HSPA(7), LTE(8);

        private final int value;

        CELLUAR_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants in declaration order; a code with no match, such as 9 or -1, gives
         * UNKNOWN rather than null.
         */
        public static CELLUAR_MODE getCellularMode(int value) {
            for (CELLUAR_MODE mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return UNKNOWN;
        }
    }
}
