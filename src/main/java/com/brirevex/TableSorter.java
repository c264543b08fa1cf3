/*
 * Sorts a SortableTableModel on one column by reordering the model's row index array in place with
 * a selection sort. Cells are compared by rules chosen from the column class.
 */
package com.brirevex;

import java.util.Date;

class TableSorter
{
    SortableTableModel table;

    public TableSorter(SortableTableModel table)
    {
        this.table = table;
    }

    // Selection sort over the model's row index mapping
    public void sort(int columnIndex, boolean isAscending) {
        int savedIndex = 0;

        int rowCount = this.table.getRowCount();
        int[] rowIndexes = this.table.getRowIndexes();

        for (int i = 0; i < rowCount - 1; i++)
        {
            int lowestIdIndex = i;
            for (int j = i + 1; j < rowCount; j++) {
                if (isAscending) {
                    if (compareRows(columnIndex, j, lowestIdIndex) < 0)
                        lowestIdIndex = j;
                } else if (compareRows(columnIndex, j, lowestIdIndex) > 0) {
                    lowestIdIndex = j;
                }

            }

            savedIndex = rowIndexes[i];
            rowIndexes[i] = rowIndexes[lowestIdIndex];
            rowIndexes[lowestIdIndex] = savedIndex;
        }
    }

    public int compareRows(int columnIndex, int firstRow, int secondRow) {
        Object columnObject1 = this.table.getValueAt(firstRow, columnIndex);
        Object columnObject2 = this.table.getValueAt(secondRow, columnIndex);

        // Null cells count as smallest, so they come first in ascending order and last in
        // descending order.
        if ((columnObject1 == null) && (columnObject2 == null))
            return 0;
        if (columnObject1 == null) return -1;
        if (columnObject2 == null) return 1;

        Class type = this.table.getColumnClass(columnIndex);

        // Any Number column is compared through double values, so mixed Integer and Double cells
        // compare numerically.
        if (Number.class.isAssignableFrom(type))
            return compareNumbers((Number)columnObject1, (Number)columnObject2);
        // String cells that are both numeric are compared as ints, so "9" sorts before "10";
        // otherwise the comparison below is lexical and case-sensitive.
        if ((type == String.class) && (StringUtils.isNumeric((String)columnObject1)) && (StringUtils.isNumeric((String)columnObject2)))
        {
            return compareNumbers(Integer.valueOf(Integer.parseInt((String)columnObject1)), Integer.valueOf(Integer.parseInt((String)columnObject2)));
        }
        if (type == String.class)
            return ((String)columnObject1).compareTo((String)columnObject2);
        if (type == java.util.Date.class)
            return compareDates((java.util.Date)columnObject1, (java.util.Date)columnObject2);
        if (type == Boolean.class)
            return compareBooleans((Boolean)columnObject1, (Boolean)columnObject2);
        // Any other column class falls back to casting both cells to String.
        return ((String)columnObject1).compareTo((String)columnObject2);
    }

    public int compareNumbers(Number n1, Number n2)
    {
        double d1 = n1.doubleValue();
        double d2 = n2.doubleValue();

        if (d1 < d2)
            return -1;
        if (d1 > d2) {
            return 1;
        }

        return 0;
    }

    public int compareDates(java.util.Date d1, java.util.Date d2)
    {
        long n1 = d1.getTime();
        long n2 = d2.getTime();

        if (n1 < n2)
            return -1;
        if (n1 > n2) {
            return 1;
        }

        return 0;
    }

    /**
     * false sorts before true.
     */
    public int compareBooleans(Boolean b1, Boolean b2)
    {
        boolean currentValue = b1.booleanValue();

        if (currentValue == b2.booleanValue())
            return 0;
        if (currentValue) {
            return 1;
        }
        return -1;
    }
}
