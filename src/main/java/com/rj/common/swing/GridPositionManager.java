package com.rj.common.swing;

import java.awt.GridBagConstraints;

/**
 * A panel laid out with a GridBagLayout that hands out the cell for the next component: the
 * shared constraints follow the current column and row.
 */
public interface GridPositionManager {

	public GridBagConstraints getConstraints();

	public Integer getColumn();

	public Integer nextColumn();

	public void setColumn(Integer newColumn);

	public Integer getRow();

	public Integer nextRow();

	public void setRow(Integer newRow);
}
