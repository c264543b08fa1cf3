/*
 * Builds and shows a JFreeChart from an XML document. The constructor reads Title and Type
 * (default TimeSeries) and creates a ChartDatasetBuilder for that type. Callers must call
 * datasetBuilder.buildDataset before createChart, because createChart casts the builder's dataset
 * field and hands it to the chart factory. main shows that order with an inline document and
 * displays the result in a Swing frame.
 */
package com.rj.common.jfreechart;

import com.brirevex.ExceptionFormatter;
import com.rj.common.xmlparser.Document;

import java.awt.Dimension;
import java.util.logging.Logger;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.XYDataset;

public class RJFreeChart {

	Document document;
   	Logger logger;
   	String title;
   	String chartType;
   	Long rangeStart, rangeEnd;
   	
   	public ChartDatasetBuilder datasetBuilder;
   	/**
   	 * Null until createChart runs with a PIE or TimeSeries type.
   	 */
   	public JFreeChart chart;
	
	public RJFreeChart(Document document, Logger logger) {
		this.document = document;
		this.logger = logger;
		
		title = document.getValue("Title", "");
		chartType = document.getValue("Type", "TimeSeries");
		datasetBuilder = new ChartDatasetBuilder(chartType, document);
		
	}

    //Create new chart.
    public void createChart() {
    	// The pie chart gets a fixed title rather than the document's Title. The cast needs the
    	// DefaultPieDataset that buildDataset made for the same type.
    	if (chartType.compareToIgnoreCase("PIE") == 0)
    		chart = ChartFactory.createPieChart("Sample Pie Chart", (DefaultPieDataset)datasetBuilder.dataset, true, true, false);
    	
    	if (chartType.compareToIgnoreCase("TimeSeries") == 0) {
    		String chartTitle = document.getValue("Title", "");
    		// Axis labels come from VerticalLabel and HorizontalLabel, each defaulting to an empty
    		// string.
    		String rangeLabel = document.getValue("VerticalLabel", "");
    			
    		chart = ChartFactory.createTimeSeriesChart(chartTitle, document.getValue("HorizontalLabel", ""), rangeLabel, 
    				(XYDataset)datasetBuilder.dataset, true, true, false);
    	}

    }

    public static void main(String[] args) {
        Logger logger = Logger.getLogger("jfreegraph.log");
        
    	try {
            JFrame frame = new JFrame();
            String xml = "<root>" +
            			"   <Title>Pie1</Title>" +
            			"   <Type>TimeSeries</Type>"+
            			"</root>";
            Document doc = new Document(xml);
            RJFreeChart graph = new RJFreeChart(doc, logger);
            // The dataset must exist before createChart casts it. This document has Type
            // TimeSeries and no Parameter elements, so the chart shows an empty collection.
            graph.datasetBuilder.buildDataset();
            graph.createChart();
            ChartPanel chartPanel = new ChartPanel(graph.chart, false);

            chartPanel.setPreferredSize(new Dimension(500, 270));
            chartPanel.setDisplayToolTips(true);
            frame.getContentPane().add(chartPanel);

            frame.pack();
            frame.setVisible(true);
    	} catch (Throwable t) {
    		// Any failure, including Swing errors, goes to the logger rather than to standard
    		// error.
    		ExceptionFormatter.logException(t, logger);
    	}
    	
    }

}
