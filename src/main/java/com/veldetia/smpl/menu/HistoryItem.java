/*
 * Empty common type that lets headers and packets share one adapter list.
 */
package com.veldetia.smpl.menu;

class HistoryItem {
}
