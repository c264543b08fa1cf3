package com.rj.common.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A panel whose components are placed cell by cell: each add uses getConstraints(), and
 * nextColumn/nextRow move the cell on.
 */
public class GridBagPanel extends JPanel implements GridPositionManager {

	Integer column = 0;
	Integer row = 0;
	GridBagConstraints constraints = new GridBagConstraints();

	public GridBagPanel() {
		setLayout(new GridBagLayout());
		constraints.gridx = column;
		constraints.gridy = row;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(2, 2, 2, 2);
	}

	public GridBagConstraints getConstraints() {
		return constraints;
	}

	public Integer getColumn() {
		return column;
	}

	public Integer nextColumn() {
		column++;
		constraints.gridx = column;
		return column;
	}

	public void setColumn(Integer newColumn) {
		column = newColumn;
		constraints.gridx = column;
	}

	public Integer getRow() {
		return row;
	}

	public Integer nextRow() {
		row++;
		constraints.gridy = row;
		return row;
	}

	public void setRow(Integer newRow) {
		row = newRow;
		constraints.gridy = row;
	}
}
