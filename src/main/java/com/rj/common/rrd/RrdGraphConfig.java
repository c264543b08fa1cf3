package com.rj.common.rrd;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.ArrayList;

import org.rrd4j.ConsolFun;

/**
 * One RRDGraph definition (see RrdGraphs). The graph is drawn with the first consolidation
 * function, AVERAGE when none is given.
 */
public class RrdGraphConfig {

	public static class Consolidation {
		public ConsolFun function;

		Consolidation(ConsolFun function) {
			this.function = function;
		}
	}

	String name;
	public String verticalLabel;
	public String horizontalLabel;
	public ArrayList<Consolidation> consolidations = new ArrayList<Consolidation>();
	public ArrayList<RrdDataSourceConfig> dataSources = new ArrayList<RrdDataSourceConfig>();

	RrdGraphConfig(Document definition) {
		name = definition.getValue("Name");
		verticalLabel = definition.getValue("VerticalLabel", "");
		horizontalLabel = definition.getValue("HorizontalLabel", "");
		for (XmlElement element : definition.getElements("Consolidation"))
			consolidations.add(new Consolidation(ConsolFun.valueOf(element.getText().trim().toUpperCase())));
		if (consolidations.isEmpty())
			consolidations.add(new Consolidation(ConsolFun.AVERAGE));
		for (XmlElement element : definition.getElements("DataSource"))
			dataSources.add(new RrdDataSourceConfig(element.toDocument(definition), consolidations.get(0).function));
	}
}
