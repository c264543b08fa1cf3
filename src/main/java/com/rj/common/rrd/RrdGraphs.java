package com.rj.common.rrd;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * The RRD graph definitions of the application config, one RRDGraph element per graph type; its
 * Name is the sub directory of RRDDbDirPath that holds the RRD files of that type:
 * <pre>
 * &lt;RRDGraph&gt;&lt;Name&gt;cpu&lt;/Name&gt;&lt;VerticalLabel&gt;%&lt;/VerticalLabel&gt;&lt;HorizontalLabel&gt;Time&lt;/HorizontalLabel&gt;
 *   &lt;Consolidation&gt;AVERAGE&lt;/Consolidation&gt;
 *   &lt;DataSource&gt;&lt;Name&gt;(data source in the RRD file)&lt;/Name&gt;&lt;DisplayName&gt;User&lt;/DisplayName&gt;
 *     &lt;GraphType&gt;Line|Area&lt;/GraphType&gt;&lt;Color&gt;#FF0000&lt;/Color&gt;&lt;ChartType&gt;TimeSeries&lt;/ChartType&gt;&lt;/DataSource&gt;
 * &lt;/RRDGraph&gt;
 * </pre>
 */
public class RrdGraphs {

	public HashMap<String, RrdGraphConfig> graphsByName = new HashMap<String, RrdGraphConfig>();

	public RrdGraphs(Document appConfig, Logger log) {
		for (XmlElement element : appConfig.getElements("RRDGraph")) {
			RrdGraphConfig graph = new RrdGraphConfig(element.toDocument(appConfig));
			graphsByName.put(graph.name, graph);
			log.fine("RRD graph definition read: " + graph.name);
		}
	}
}
