/*
 * Mutable holder for a name, code, instrument id and an Instrument; there is no constructor
 * argument, so every field stays null until its setter runs.
 */
package com.hc.hctrader.model;

import com.lk.a.a.market.Instrument;

public class SearchUnit {
    private String name;
    private String code;
    private String instrumentId;
    private Instrument instrument;

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }


    public String getInstrumentId() {
        return instrumentId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {

        this.instrument = instrument;
    }
}
