/*
 * Turns a chart type string and a parsed XML document into a JFreeChart dataset. Callers construct
 * it, call buildDataset, then read the dataset field. A pie type gets three fixed categories. A
 * time-series type gets one series per Parameter element, built from that element's Value
 * children.
 */
package com.rj.common.jfreechart;

import com.brirevex.StringUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.ArrayList;
import java.util.Date;

import org.jfree.data.general.AbstractDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class ChartDatasetBuilder {

	String chartType;
	Document document;
	
	/**
	 * Stays null until buildDataset runs, and also after it when the type matches neither PIE nor
	 * TimeSeries.
	 */
	AbstractDataset dataset;
	
	public ChartDatasetBuilder(String chartType, Document document) {
		this.chartType = chartType;
		this.document = document;		
	}
	
	public void buildDataset() {
    	// Both checks ignore case, so "pie" or "timeseries" also match.
    	if (chartType.compareToIgnoreCase("PIE")	== 0) 
    		dataset = createPieDataset();
    	
    	if (chartType.compareToIgnoreCase("TimeSeries") == 0)
    		dataset = createTimeSeriesDataset();
	}
	
	public AbstractDataset createPieDataset() {
		DefaultPieDataset dataset = new DefaultPieDataset();
        dataset.setValue("Category 1", 43.2);
        dataset.setValue("Category 2", 27.9);
        dataset.setValue("Category 3", 79.5);
		
		return dataset;
	}
	
	public AbstractDataset createTimeSeriesDataset() {
		TimeSeriesCollection dataset = new TimeSeriesCollection( );
		
		ArrayList<XmlElement> dataNodes = document.getElements("Parameter");
		
		for (XmlElement dataNode : dataNodes) {
			ArrayList<XmlElement> sampleNodes = dataNode.getChildren("Value");
			
			String displayName = dataNode.getText(document, "DisplayName", "");
			TimeSeries series = new TimeSeries(displayName);
            for (XmlElement sampleNode : sampleNodes) {
				// Each sample is "<millis>:<value>"
				String[] sampleData = StringUtils.split(sampleNode.getText(), ":");
				// Samples that do not split into exactly two parts are skipped; unparsable text in
				// either part throws NumberFormatException out of the method.
				if (sampleData.length == 2) {
	            	Long stamp = Long.parseLong(sampleData[0]);
	            	Double value = Double.parseDouble(sampleData[1]);
	            	// Double.compareTo treats NaN as equal to NaN, so samples whose value parses
	            	// to NaN are dropped. Second cuts a stamp to its second, so 1500 and 1999 both
	            	// map to the same period.
	            	if (value.compareTo(Double.NaN) != 0) {
		            	series.add(new Second(new Date(stamp)), value);
	            	}
				}
            }
            dataset.addSeries(series);
		}

		return dataset;
	}
}
