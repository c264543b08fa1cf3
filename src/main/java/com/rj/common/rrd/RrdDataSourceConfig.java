package com.rj.common.rrd;

import com.rj.common.xmlparser.Document;

import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.RrdDb;

/**
 * One DataSource of an RRDGraph definition: name is the data source in the RRD file, displayName
 * the legend, graphType Line or Area, colorName a colour such as #FF0000.
 */
public class RrdDataSourceConfig {

	public String name;
	public String displayName;
	public String graphType;
	public String colorName;
	public String chartType;
	public Paint color;
	ConsolFun function;

	RrdDataSourceConfig(Document definition, ConsolFun function) {
		name = definition.getValue("Name");
		displayName = definition.getValue("DisplayName", name);
		graphType = definition.getValue("GraphType", "Line");
		colorName = definition.getValue("Color", "#0000FF");
		chartType = definition.getValue("ChartType", "TimeSeries");
		color = Color.decode(colorName);
		this.function = function;
	}

	/**
	 * The samples from start to end (epoch seconds), one "<Value>epochMillis:value</Value>" line
	 * each; an unknown sample gives NaN.
	 */
	public String fetchValues(RrdDb db, long start, long end) throws IOException {
		FetchData data = db.createFetchRequest(function, start, end).fetchData();
		long[] times = data.getTimestamps();
		double[] values = data.getValues(name);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < times.length; i++)
			result.append("\t\t<Value>").append(times[i] * 1000).append(':').append(values[i]).append("</Value>\n");
		return result.toString();
	}
}
