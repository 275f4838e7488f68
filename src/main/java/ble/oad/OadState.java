/*
 * Lifecycle states of an OAD handler; in LargeMtuOad they run idle, waitingImgInfo, prepared,
 * programming, then finished or interrupted.
 */
package ble.oad;

public enum OadState {
    /**
     * Each constant's toString returns its own name, the same text Enum.toString would give.
     */
    idle {
        @Override
        public String toString() {
            return "idle";
        }
    },
    waitingImgInfo {
        @Override
        public String toString() {
            return "waitingImgInfo";
        }
    },
    prepared {
        @Override
        public String toString() {
            return "prepared";
        }
    },
    programming {
        @Override
        public String toString() {
            return "programming";
        }
    },
    interrupted {
        @Override
        public String toString() {
            return "interrupted";
        }
    },
    finished {
        @Override
        public String toString() {
            return "finished";
        }
    }
}
