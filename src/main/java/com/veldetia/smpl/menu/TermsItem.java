/*
 * Immutable title and HTML body text for one terms row.
 */
package com.veldetia.smpl.menu;

public final class TermsItem {

    final String title;

    final String body;

    public TermsItem(String title, String body) {
        this.title = title;
        this.body = body;
    }

}
