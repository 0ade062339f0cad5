/*
 * Holds the scName and codeId strings given at construction, plus a selection flag that starts
 * false and changes only through setSelected; no field is checked or copied.
 */
package com.hc.hctrader.model;

public class DragItem {
    private String scName;
    private String codeId;
    private boolean selected;

    public DragItem(String scName, String codeId){
        this.scName = scName;
        this.codeId = codeId;
    }

    public String getScName() {
        return scName;
    }

    public void setScName(String scName) {
        this.scName = scName;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
