/*
 * ENVIRONMENT starts as production; screens place their database paths under that top-level child.
 */
package com.bridebex.kpsapp;

class State {
    static String ENVIRONMENT = State.PRODUCTION_ENV;

    private static final String STAGING_ENV = "staging";
    private static final String PRODUCTION_ENV = "production";
}
