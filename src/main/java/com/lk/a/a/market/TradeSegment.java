/*
 * Records one segment's start and end positions, start and end sequence numbers, a start x, a
 * width and an int type. Nothing ties the end values to the start values, so keeping them in order
 * is up to the caller.
 */
package com.lk.a.a.market;

/**
 * 持仓蜡烛图段
 */
public class TradeSegment {
    private int startPos;

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }

    private int endPos;

    private int width;

    public void setWidth(int width) {
        this.width = width;
    }

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Prints the type, both positions, both sequences and startX, e.g. (type:1, 3:7, seqence:10,
     * endSequence: 12, StartX:40); width is left out.
     */
    @Override
    public String toString() {
        return "(type:" + type + ", " + startPos + ":" + endPos + ", "
                + "seqence:" + sequence +", endSequence: " + endSequence
                + ", StartX:" + startX + ")";
    }

    private int sequence;
    private int endSequence;
    private int startX;

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getEndSequence() {
        return endSequence;
    }

    public void setEndSequence(int endSequence) {
        this.endSequence = endSequence;
    }

    public int getStartX() {
        return startX;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }
}
