/*
 * Fixed-capacity circular buffer that keeps the most recent elements and overwrites the oldest
 * once full. add writes at writePos and increments count. When count would exceed capacity, it
 * stays at capacity and readPos advances instead, so get(0) returns the oldest retained element.
 */
package com.hc.hctrader.util;

import java.util.Collection;

public class RingBuffer<E> {
    private final Object[] elements;

    private int             writePos = 0;
    private int             readPos  = 0;
    private int             count    = 0;

    /**
     * Rejects a capacity of 0 or below; reset() then sets all three positions to zero.
     */
    public RingBuffer(int capacity) {
        if (capacity > 0) {
            elements = new Object[capacity];
        } else {
            throw new IllegalArgumentException("Illegal Capacity: " + capacity);
        }
        reset();
    }

    public int size() {
        return count;
    }

    public void add(E element) {
        elements[writePos] = element;
        advanceWritePos();

        updateCount();
    }

    public void addAll(Collection<? extends E> elements) {
        for (E element : elements)
            add(element);
    }

    /* Supports both static like get(0) and dynamic index like as in for loop. */
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) elements[toPhysicalIndex(index)];
    }

    public void clear() {
        for (int i = 0; i < size(); i++) {
            elements[i] = null;
        }

        reset();
    }

    /**
     * Maps a logical index to an array slot by offsetting from readPos and wrapping once by
     * size(). Example with capacity 3 after adding a, b, c, d: readPos is 1, so get(2) gives 1 + 2
     * = 3, which wraps to slot 0, holding d.
     */
    private int toPhysicalIndex(int index) {
        int readPos = getReadPos();
        int toPos = readPos + index;
        return toPos > size() - 1 ? toPos - size() : toPos;
    }

    private void advanceWritePos() {
        writePos++;
        writePos = writePos >= elements.length ? 0 : writePos;
    }

    private void advanceReadPos() {
        readPos++;
        readPos = readPos >= elements.length ? 0 : readPos;
    }

    private int getReadPos() {
        return readPos;
    }

    /**
     * Runs after the write and the advance of writePos. When the buffer is full, advancing readPos
     * drops the oldest element and keeps readPos equal to writePos.
     */
    private void updateCount() {
        count++;
        if (count > elements.length) {
            count = elements.length;
            advanceReadPos();
        }
    }

    private void reset() {
        writePos = 0;
        readPos = 0;
        count = 0;
    }
}
