/*
 * Combines Checkable and Stoppable into the handle type that starting a task returns, and supplies
 * two constant handles that do nothing.
 */
package com.cydedex.result;

public interface TaskHandle extends Checkable, Stoppable {

    /**
     * Both cancel and stop do nothing and return false; IDLE below behaves the same way.
     */
    public static TaskHandle EMPTY = new TaskHandle() {
        @Override
        public boolean cancel() {
            return false;
        }

        @Override
        public boolean stop() {
            return false;
        }
    };

    public static TaskHandle IDLE = new TaskHandle() {
        @Override
        public boolean cancel() {
            return false;
        }

        @Override
        public boolean stop() {
            return false;
        }
    };

}
