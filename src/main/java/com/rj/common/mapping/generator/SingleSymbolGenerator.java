/*
 * Produces exactly one diagram symbol for its generator, named by name and placed under the parent
 * generator's current symbol, then runs child generation beneath it. Loading, resolving, restoring
 * and map conversion all pass straight to the base class. toXmlWithContent lets extra elements sit
 * inside the same SymbolGenerator wrapper.
 */
package com.rj.common.mapping.generator;

import com.brirevex.DiagramObject;
import com.brirevex.StringUtils;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

public class SingleSymbolGenerator extends BaseSymbolGenerator {

    public SingleSymbolGenerator(ViewMapper context) {
        super(context);
    }

    @Override
    public void load(XmlElement node) {
        super.load(node);
    }

    @Override
    public void applyFields(Boolean save, Logger jobLog, String tempDir) {
        super.applyFields(save,jobLog,tempDir);
    }

    @Override
    public void restoreFields() {
        super.restoreFields();
    }

    @Override
    public void processValues(HashMap<String, String> symbols,Logger jobLog, String tempDir) {
        String parentSymbolUuid = null;
        BaseSymbolGenerator parentGenerator =context.generatorsByUuid.get(parentUuid.toUpperCase());
        if ( parentGenerator != null && parentGenerator.uuid.compareTo(this.uuid) !=0 ) {
            if (parentGenerator.symbol != null ) {
                parentSymbolUuid = parentGenerator.symbol.uuid;
            }
        }
        // The lookup uses name before resolution, while setProperties later receives name after
        // applyFields has resolved it; both are the same text only when resolution leaves name
        // unchanged.
        DiagramObject obj = context.mapJob.findSymbol(parentSymbolUuid,uuid,name);
        String objUUID = null;
        if (obj == null) {
            obj = new DiagramObject(context.mapJob);
            objUUID = UUID.randomUUID().toString();
        } else {
            objUUID = obj.uuid;
        }
        // Publishes the name under the key "STRNAME" so that other settings can refer to it during
        // resolution.
        values.put("strName".toUpperCase(),name);
        // There is no restoreFields call here, so the fields are resolved in place.
        applyFields(false,jobLog,tempDir);


        // Only numeric text becomes an integer; anything else, including null, leaves the value
        // null.
        Integer iWeight = null;
        if (weight != null && StringUtils.isNumeric(weight)) {
            iWeight = Integer.parseInt(weight);
        }

        Integer iXPos = null;
        if (xPos != null && StringUtils.isNumeric(xPos)) {
            iXPos = Integer.parseInt(xPos);
        }

        Integer iYPos = null;
        if (yPos != null && StringUtils.isNumeric(yPos)) {
            iYPos = Integer.parseInt(yPos);
        }
        obj.setProperties(objUUID,
                parentSymbolUuid,
                context.rootGenerator.uuid,
                uuid,
                name,
                symbolType,
                symbolSubType,
                description,
                label,
                state,
                iconName,
                backgroundImage,
                layout,
                userData,
                colorSource,
                iWeight,
                iXPos,
                iYPos);

        // The symbol is assigned before generateChildren, so children are generated while this
        // object is the current symbol.
        symbol = obj;
        addSymbolToMap(symbols,obj);
        generateChildren(jobLog,tempDir);
    }

    @Override
    public String toXml() {
        return toXmlWithContent("");
    }

    /**
     * Inserts content between the base XML and the closing tag; toXml passes "" to write the plain
     * form.
     */
    public String toXmlWithContent(String content) {
        StringBuilder data = new StringBuilder();

        data.append("\t<SymbolGenerator>\n");
        data.append(super.toXml());
        data.append(content);

        data.append("\t</SymbolGenerator>\n");
        return data.toString();
    }

    @Override
    public void loadFromMap(HashMap<String, String> values) {
        super.loadFromMap(values);
    }

    @Override
    public HashMap<String, String> toMap() {
        HashMap<String,String> map = null;
        map = super.toMap();
        return map;
    }

    @Override
    public BaseSymbolGenerator duplicate() {
        SingleSymbolGenerator newgen = new SingleSymbolGenerator(context);
        newgen.loadFromMap(this.toMap());
        return newgen;
    }



}
