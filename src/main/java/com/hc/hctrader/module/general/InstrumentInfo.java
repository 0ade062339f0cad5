/*
 * Declares read-only getters for an index, a label, a count and a short kind.
 */
package com.hc.hctrader.module.general;

public interface InstrumentInfo {
    int getIndex();

    String getLabel();

    int getCount2();

    short getKind();
}
