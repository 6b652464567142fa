/*
 * Holds the three exam_state values that HomeActivity compares against.
 */
package com.bridebex.kpsapp;

class EXAM_STATE {
    static final String NOT_STARTED = "not_started";
    static final String STARTED = "started";
    static final String FINISHED = "finished";
}
