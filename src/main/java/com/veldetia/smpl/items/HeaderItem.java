/*
 * Plain list row that carries only a section title text.
 */
package com.veldetia.smpl.items;

public final class HeaderItem extends CatalogItem {

    final String text;

    HeaderItem(String text) {
        this.text = text;
    }
}
