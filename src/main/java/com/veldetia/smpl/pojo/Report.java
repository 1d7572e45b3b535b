/*
 * Carries one event string in a public final field set at construction.
 */
package com.veldetia.smpl.pojo;

public class Report {
    public final String event;

    public Report(String event) {
        this.event = event;
    }

}
