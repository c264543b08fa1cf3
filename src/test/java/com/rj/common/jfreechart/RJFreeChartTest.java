/*
 * Builds a time-series chart from a GraphData document and checks the title, the axis label and
 * one series for each Parameter element. A second test runs the demo main, and only when a display
 * is available, then looks for the visible chart window.
 */
package com.rj.common.jfreechart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.rj.common.xmlparser.Document;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.logging.Logger;

import javax.swing.JFrame;

import org.jfree.chart.ChartPanel;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.Test;

class RJFreeChartTest {

	@Test
	void buildsOneSeriesPerDataSourceFromTheGraphData() {
		// as the servlet's RRDGraphData command answers
		Document doc = new Document("<GraphData><Title>host1.rrd</Title>"
				+ "<Parameter><Name>user</Name><DisplayName>User time</DisplayName><GraphType>TimeSeries</GraphType><GraphColor>#FF0000</GraphColor>"
				+ "<Value>1700000040000:1.0</Value><Value>1700000100000:NaN</Value><Value>1700000160000:3.0</Value></Parameter>"
				+ "<Parameter><Name>system</Name><DisplayName>System time</DisplayName><GraphType>TimeSeries</GraphType><GraphColor>#0000FF</GraphColor>"
				+ "<Value>1700000040000:2.0</Value></Parameter>"
				+ "<VerticalLabel>%</VerticalLabel><HorizontalLabel>Time</HorizontalLabel></GraphData>");
		RJFreeChart jfc = new RJFreeChart(doc, Logger.getAnonymousLogger());
		// buildDataset runs before createChart. The checks below read the dataset back out of the
		// chart's plot.
		jfc.datasetBuilder.buildDataset();
		jfc.createChart();

		assertEquals("host1.rrd", jfc.chart.getTitle().getText());
		// The VerticalLabel element becomes the label of the range axis.
		assertEquals("%", jfc.chart.getXYPlot().getRangeAxis().getLabel());
		TimeSeriesCollection series = (TimeSeriesCollection) jfc.chart.getXYPlot().getDataset();
		assertEquals(2, series.getSeriesCount());
		assertEquals("User time", series.getSeriesKey(0));
		// The user series has three Value entries but only two items, because the NaN entry is
		// dropped.
		assertEquals(2, series.getItemCount(0));
		// Each Value is a time in milliseconds, then a colon and a number. The first item's period
		// starts at exactly that time.
		assertEquals(1700000040000L, series.getSeries(0).getTimePeriod(0).getFirstMillisecond());
		// Item 1 holds 3.0 from the third Value, since the NaN entry before it was skipped.
		assertEquals(3.0, series.getYValue(0, 1));
		assertEquals("System time", series.getSeriesKey(1));
	}

	@Test
	void demoOpensItsChartWindow() {
		// assumeFalse skips the test on a headless machine instead of failing it.
		assumeFalse(GraphicsEnvironment.isHeadless());
		RJFreeChart.main(new String[0]);
		JFrame shown = null;
		// Searches every frame for a visible JFrame whose first content component is a ChartPanel.
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && frame instanceof JFrame
					&& ((JFrame) frame).getContentPane().getComponent(0) instanceof ChartPanel)
				shown = (JFrame) frame;
		}
		assertTrue(shown != null);
		assertTrue(((ChartPanel) shown.getContentPane().getComponent(0)).getChart() != null);
		// Disposing the frame keeps the window from outliving the test.
		shown.dispose();
	}
}
