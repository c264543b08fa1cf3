/*
 * Adds a directional flag and a colour source to a symbol generator, and carries them through the
 * generator's life cycle. They are read from an XML element in load or from an upper-case keyed
 * map in loadFromMap, and written back out by toXml and toMap. applyFields can stash the raw flag
 * and then parameter-resolve it, and restoreFields brings the stashed value back. Every override
 * calls its super method first, so the base fields are always handled before these.
 */
package com.rj.common.mapping.generator;

import com.brirevex.BooleanParser;
import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.logging.Logger;

public abstract class DirectionalGenerator extends BaseSymbolGenerator
{
    /**
     * After applyFields, restoreFields or loadFromMap this holds 0 or 1; load keeps whatever
     * integer the XML holds.
     */
    Integer directional;

    public DirectionalGenerator(ViewMapper context)
    {
        super(context);
    }

    public void load(XmlElement element)
    {
        super.load(element);
        Document document = context.document;
        // A missing fIsDirectional element yields 0.
        directional = element.toDocument(document).getInteger("fIsDirectional", 0);
        colorSource = element.toDocument(document).getValue("strColorSource", "None");
    }

    public void applyFields(Boolean save, Logger logger, String tempDir)
    {
        super.applyFields(save, logger, tempDir);

        // The raw flag is stashed only when save is true, so that later restoreFields calls can
        // rebuild it before each new resolution.
        if (save)
        {
            savedValues.put("m_nfIsDirectional".toUpperCase(), directional.toString());
        }
        // The flag goes through text so that placeholders in values can be resolved, and is then
        // parsed back to a boolean and an integer.
        directional = BooleanParser.toInteger(BooleanParser.parse(ParameterMaps.resolveParameter(values, null, directional.toString(), logger, tempDir)));
    }

    public void restoreFields()
    {
        super.restoreFields();
        // This reads the value stored by the last applyFields call that had save set to true.
        directional = BooleanParser.toInteger(BooleanParser.parse(savedValues.get("m_nfIsDirectional".toUpperCase())));
    }

    public String toXml()
    {
        StringBuilder xml = new StringBuilder();
        xml.append(super.toXml());
        xml.append("\t\t<fIsDirectional>" + directional + "</fIsDirectional>\n");
        xml.append("\t\t<strColorSource>" + StringUtils.escapeXml(colorSource) + "</strColorSource>\n");

        return xml.toString();
    }

    public void loadFromMap(HashMap<String, String> item)
    {
        super.loadFromMap(item);
        String value = item.get("fIsDirectional".toUpperCase());
        // Only the text "1" gives 1; null, "0" or "true" all give 0.
        directional = 1;
        if (value == null || value.compareToIgnoreCase("1") != 0)
        {
            directional = 0;
        }

        colorSource = item.get("strColorSource".toUpperCase());
    }

    public HashMap<String, String> toMap()
    {
        HashMap<String, String> map = null;
        map = super.toMap();

        map.put("fIsDirectional".toUpperCase(), directional.toString());
        map.put("strColorSource".toUpperCase(), colorSource);

        return map;
    }
    /**
     * Generators of this kind report themselves as containers.
     */
    Boolean isContainer()
    {
        return true;
    }
}
