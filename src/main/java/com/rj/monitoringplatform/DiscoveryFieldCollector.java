package com.rj.monitoringplatform;

import com.rj.common.xmlparser.Document;
import com.rj.discovery.DiscoveryFieldItem;
import com.rj.discovery.DiscoveryRules;
import com.rj.discovery.LineDiscovery;

import java.util.HashMap;

/**
 * A discovery field item DiscoveryFieldDataCollectorAgent evaluates each cycle. Record: the 12
 * common fields, strFieldItem (a discovery rule's FieldItem element on one line; @IP@ stands for
 * strTarget), strInstallDir (@INSTALLDIR@ and temp/ of the rules; empty: the current folder). The
 * item runs as a field of a Line item; the result is a Value event holding its value.
 */
public class DiscoveryFieldCollector extends MonitoredNode
{
    public String fieldItemXml, installDir;
    public String value = null;

    public DiscoveryFieldCollector(Boolean monitorThisNode, String record)
    {
        super(monitorThisNode);
        update(record);
    }

    @Override
    public void update(String record)
    {
        super.update(record);
        fieldItemXml = fields[12];
        installDir = fields[13].isEmpty() ? "." : fields[13];
    }

    @Override
    public void start()
    {
        value = null;
        DiscoveryRules rules = new DiscoveryRules(installDir, null, null, null, null, null, agent.logger);
        LineDiscovery item = new LineDiscovery(new Document("<DiscoveryItem><strName>" + objectName + "</strName>"
                + fieldItemXml + "</DiscoveryItem>"), rules, null);
        try
        {
            item.load();
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("IP", target);
            DiscoveryFieldItem fieldItem = item.fieldItems.get(0);
            fieldItem.process(item.addDefaultParameters(parameters));
            value = fieldItem.value;
        }
        catch(Exception e)
        {
            agent.logger.severe("DiscoveryFieldCollector:: " + objectName + ": " + e);
        }
        replyTime = System.currentTimeMillis();
        status = value != null ? "UP" : "DOWN";
    }

    public String getResult()
    {
        return value != null ? buildEvent("Value", origin(), severityUp, value) : buildEvent("Value", origin(), severityDown, "Error:No value");
    }
}
