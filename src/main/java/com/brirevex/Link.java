/*
 * Represents a diagram link between two symbols named by UUID, adding source, target,
 * directionality and color source to the DiagramObject fields. A Link can be created empty, for a
 * diagram, from a database record through loadFromRecord, or from explicit values. saveChanges
 * stores the new values, collects the link columns to write, and hands them with the common fields
 * to the inherited saveRecord.
 */
package com.brirevex;

import com.rj.common.database.ResultSetParser;

import java.util.HashMap;

public class Link extends DiagramObject
{
    public String sourceSymbolUuid;
    public String targetSymbolUuid;
    /**
     * isDirectional keeps the integer form used by the nfIsDirectional column; directional is its
     * Boolean form from BooleanParser.fromInteger.
     */
    public Integer isDirectional;
    Boolean directional;

    public Link()
    {
    }

    public Link(Diagram parentDiagram)
    {
        super(parentDiagram);
        this.type = "Link";
    }

    public Link(Diagram parentDiagram, ResultSetParser recordset) {
        super(parentDiagram, recordset);
        loadFromRecord(recordset);
    }

    public Link(Diagram parentDiagram, String newUuid, String newParentUuid, String newViewUuid, String newSymbolGeneratorUuid, String newName, String newSymbolType, String newSymbolSubType, String newDescription, String newLabel, String newState, String newIconName, Integer newWeight, Integer newDeleteFlag, String newBackgroundImage, String newLayout, String newUserData, String newSourceSymbolUuid, String newTargetSymbolUuid, Integer newIsDirectional, String newColorSource)
    {
        // The base constructor receives the shared fields, with null and two -1 values for its
        // last three arguments.
        super(parentDiagram, newUuid, newParentUuid, newViewUuid, newSymbolGeneratorUuid, newName, newSymbolType, newSymbolSubType, newDescription, newLabel, newState, newIconName, newWeight, newDeleteFlag, newBackgroundImage, newLayout, newUserData, newColorSource, null, Integer.valueOf(-1), Integer.valueOf(-1));
        this.type = "Link";
        this.sourceSymbolUuid = newSourceSymbolUuid;
        this.targetSymbolUuid = newTargetSymbolUuid;
        this.isDirectional = newIsDirectional;
        this.directional = BooleanParser.fromInteger(this.isDirectional);
        this.colorSource = newColorSource;
    }

    @Override
    public void loadFromRecord(ResultSetParser recordset)
    {
        // The base class loads the shared columns first; the link-specific columns are read after
        // it.
        super.loadFromRecord(recordset);

        this.sourceSymbolUuid = recordset.getString("strSourceSymbolUUID");
        this.targetSymbolUuid = recordset.getString("strTargetSymbolUUID");

        this.isDirectional = recordset.getInteger("nfIsDirectional");

        // A missing nfIsDirectional value is read as 0, so directional is always derived from a
        // non-null integer.
        if (this.isDirectional == null) this.isDirectional = Integer.valueOf(0);
        this.directional = BooleanParser.fromInteger(this.isDirectional);

        this.colorSource = recordset.getString("strColorSource");
    }

    public void saveChanges(String newUuid, String newParentUuid, String newViewUuid, String newSymbolGeneratorUuid, String newName, String newSymbolType, String newSymbolSubType, String newDescription, String newLabel, String newState, String newIconName, String newBackgroundImage, String newLayout, String newUserData, String newSourceSymbolUuid, String newTargetSymbolUuid, Integer newIsDirectional, String newColorSource)
    {
        // Maps column name to the literal SQL text to write.
        HashMap newRecord = new HashMap();

        // Only changed columns are collected when the object already has a record
        Boolean updateDatabaseRecord = isPersisted();
        if ((!updateDatabaseRecord.booleanValue()) || (!StringUtils.isEqual(this.sourceSymbolUuid, newSourceSymbolUuid)))
        {
            this.sourceSymbolUuid = newSourceSymbolUuid;
            // UUID strings are written wrapped in single quotes as SQL literals, while
            // nfIsDirectional is written unquoted through toString.
            newRecord.put("strSourceSymbolUUID", "'" + this.sourceSymbolUuid + "'");
        }
        if ((!updateDatabaseRecord.booleanValue()) || (!StringUtils.isEqual(this.targetSymbolUuid, newTargetSymbolUuid)))
        {
            this.targetSymbolUuid = newTargetSymbolUuid;
            newRecord.put("strTargetSymbolUUID", "'" + this.targetSymbolUuid + "'");
        }
        if ((!updateDatabaseRecord.booleanValue()) || (this.isDirectional != newIsDirectional))
        {
            this.isDirectional = newIsDirectional;
            newRecord.put("nfIsDirectional", this.isDirectional.toString());
        }

        // Passes the collected link columns, the shared field values and three trailing nulls to
        // the inherited save logic.
        saveRecord(newRecord, newUuid, newParentUuid, newViewUuid, newSymbolGeneratorUuid, newName, newSymbolType, newSymbolSubType, newDescription, newLabel, newState, newIconName, newBackgroundImage, newLayout, newUserData, newColorSource, null, null, null);
    }
}
