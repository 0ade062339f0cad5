/*
 * Assembles spreadsheet content in memory for the jxl library: an Excel holds sheets in creation
 * order, and each Sheet holds rows of jxl cells plus a list of column indexes to merge. Cells take
 * their row and column from their position when added, so a sheet is filled strictly row by row.
 */
package com.hc.hctrader.model;

import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Excel {
    private List<Sheet> list = new ArrayList<>();

    public Sheet newSheet(){
        Sheet sheet = new Sheet();
        list.add(sheet);
        return sheet;
    }

    public List<Sheet> getList() {
        return list;
    }

    public static class Sheet {
        private String title;
        private List<List<WritableCell>> datas = new ArrayList<>();
        private List<Integer> mergeCells = new ArrayList<>();//合并列

        public String getTitle() {
            return title;
        }

        public Sheet setTitle(String title) {
            this.title = title;
            return this;
        }

        public List<List<WritableCell>> getDatas() {
            return datas;
        }

        /**
         * Appends to the last row, using that row's current length as the column and its index as
         * the row. Example: after two newRow calls and one add, the next add creates a cell at
         * column 1, row 1. newRow must come first; with no rows, datas.get(-1) throws.
         */
        public Sheet add(String value){
            int rowIndex = datas.size() - 1;
            List<WritableCell> list = datas.get(rowIndex);
            list.add(new Label(list.size(), rowIndex, value));
            return this;
        }

        /**
         * Same placement as the String overload, but stores a jxl Number cell.
         */
        public Sheet add(double value){
            int rowIndex = datas.size() - 1;
            List<WritableCell> list = datas.get(rowIndex);
            list.add(new Number(list.size(), rowIndex, value));
            return this;
        }

        private Sheet add(Serializable value, Class<? extends WritableCell> cellClass, Class<?> claz){
            int rowIndex = datas.size() - 1;
            List<WritableCell> list = datas.get(rowIndex);
            try {
                list.add(cellClass.getConstructor(int.class, int.class, claz).newInstance(list.size(), rowIndex, value));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return this;
        }

        public Sheet newRow(){
            datas.add(new ArrayList<WritableCell>());
            return this;
        }

        /**
         * Only records the column index; duplicates are kept as given.
         */
        public Sheet mergeCells(int columnIndex){
            this.mergeCells.add(columnIndex);
            return this;
        }

        public Sheet mergeCells(Collection<Integer> columnIndexs){
            for(Integer columnIndex: columnIndexs){
                this.mergeCells.add(columnIndex);
            }
            return this;
        }

        public List<Integer> getMergeCells() {
            return mergeCells;
        }
    }
}
