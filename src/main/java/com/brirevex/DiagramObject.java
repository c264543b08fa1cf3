/*
 * Holds one tblMapSymbols row as public fields and writes it back through the owning Diagram's
 * connection. An object loaded by loadFromRecord, or saved once, is marked persisted, and from
 * then on saveRecord issues an UPDATE keyed by strUUID instead of an INSERT. update and
 * setProperties both end in saveRecord with no extra columns. setState writes only the state and
 * timestamp columns. After each save the object registers itself in its Diagram, and the
 * colour-key methods copy symbolType and state into baseColorKey and stateColorKey.
 */
package com.brirevex;

import com.rj.common.database.ResultSetParser;
import com.rj.common.mapping.generator.MapFileGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * A symbol of a map (view): one row of tblMapSymbols with strType 'Symbol' ('Link' rows are Links).
 * Saving writes the row at once, with fDelete = 0 and nLastUpdateTime = now (epoch seconds).
 */
public class DiagramObject
{
    /**
     * Supplies the connection for every write and receives the object through add after
     * saveRecord. It must be set before saving or changing the state.
     */
    public Diagram diagram;

    public String uuid;
    public String parentUuid;
    public String viewUuid;
    public String symbolGeneratorUuid;
    public String name;
    /**
     * The default for new objects, written as strType. loadFromRecord replaces it with the row's
     * value.
     */
    public String type = "Symbol";
    public String symbolType;
    public String symbolSubType;
    public String description;
    public String label;
    public String state;
    public String iconName;
    public String backgroundImage;
    public String layout;
    public String userData;
    public String colorSource;
    public Integer weight;
    public Integer xPos;
    public Integer yPos;
    /**
     * Width and height are read from the row, but they are not among the columns saveRecord
     * writes. Only extraColumns can change them.
     */
    public Integer width;
    public Integer height;
    public Integer deleteFlag;
    /**
     * Epoch seconds stored as an int, set on each save and on each state change.
     */
    public Integer lastUpdateTime;

    // keys into the view's .map colour file: the symbol type without a state, the state with one
    public String baseColorKey;
    public String stateColorKey;

    /**
     * Decides between INSERT and UPDATE in saveRecord. It becomes true after loadFromRecord or
     * after a save completes.
     */
    boolean persisted = false;

    /**
     * Leaves diagram null, so it has to be assigned before any save.
     */
    public DiagramObject()
    {
    }

    public DiagramObject(Diagram parentDiagram)
    {
        this.diagram = parentDiagram;
    }

    public DiagramObject(Diagram parentDiagram, ResultSetParser recordset)
    {
        this.diagram = parentDiagram;
        loadFromRecord(recordset);
    }

    /**
     * Sets the fields without touching the database. persisted stays false, so the first save
     * inserts a row. width, height, type and lastUpdateTime keep their defaults.
     */
    public DiagramObject(Diagram parentDiagram, String uuid, String parentUuid, String viewUuid, String symbolGeneratorUuid,
            String name, String symbolType, String symbolSubType, String description, String label, String state,
            String iconName, Integer weight, Integer deleteFlag, String backgroundImage, String layout, String userData,
            String colorSource, String stateColorKey, Integer xPos, Integer yPos)
    {
        this.diagram = parentDiagram;
        this.uuid = uuid;
        this.parentUuid = parentUuid;
        this.viewUuid = viewUuid;
        this.symbolGeneratorUuid = symbolGeneratorUuid;
        this.name = name;
        this.symbolType = symbolType;
        this.symbolSubType = symbolSubType;
        this.description = description;
        this.label = label;
        this.state = state;
        this.iconName = iconName;
        this.weight = weight;
        this.deleteFlag = deleteFlag;
        this.backgroundImage = backgroundImage;
        this.layout = layout;
        this.userData = userData;
        this.colorSource = colorSource;
        this.stateColorKey = stateColorKey;
        this.xPos = xPos;
        this.yPos = yPos;
    }

    /**
     * Copies every column by name, fDelete included, so rows flagged as deleted load like any
     * other. The object is then marked persisted.
     */
    public void loadFromRecord(ResultSetParser recordset)
    {
        uuid = recordset.getString("strUUID");
        parentUuid = recordset.getString("strParentUUID");
        viewUuid = recordset.getString("strViewGeneratorUUID");
        symbolGeneratorUuid = recordset.getString("strSymbolGeneratorUUID");
        name = recordset.getString("strName");
        type = recordset.getString("strType");
        symbolType = recordset.getString("strSymbolType");
        symbolSubType = recordset.getString("strSymbolSubType");
        description = recordset.getString("strDescription");
        label = recordset.getString("strLabel");
        state = recordset.getString("strState");
        iconName = recordset.getString("strIconName");
        backgroundImage = recordset.getString("strBackgroundImage");
        layout = recordset.getString("strLayout");
        userData = recordset.getString("strUserData");
        colorSource = recordset.getString("strColorSource");
        weight = recordset.getInteger("nWeight");
        xPos = recordset.getInteger("nXpos");
        yPos = recordset.getInteger("nYpos");
        width = recordset.getInteger("nWidth");
        height = recordset.getInteger("nHeight");
        deleteFlag = recordset.getInteger("fDelete");
        lastUpdateTime = recordset.getInteger("nLastUpdateTime");
        persisted = true;
    }

    public Boolean isPersisted()
    {
        return persisted;
    }

    public String getId()
    {
        // Joins the view and symbol uuids with a colon: view A and symbol B give "A:B".
        return viewUuid + ":" + uuid;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public void update(String uuid, String parentUuid, String viewUuid, String symbolGeneratorUuid, String name,
            String symbolType, String symbolSubType, String description, String label, String state, String iconName,
            String backgroundImage, String layout, String userData, String colorSource, Integer weight, Integer xPos, Integer yPos)
    {
        // The empty map means no extra columns, so only the fixed columns are written.
        saveRecord(new HashMap(), uuid, parentUuid, viewUuid, symbolGeneratorUuid, name, symbolType, symbolSubType,
                description, label, state, iconName, backgroundImage, layout, userData, colorSource, weight, xPos, yPos);
    }

    /**
     * Writes the object's row (UPDATE when it exists, else INSERT). extraColumns holds further
     * columns with their values as SQL literals. A null weight or position leaves it as it is.
     */
    @SneakyThrows
    public void saveRecord(HashMap extraColumns, String uuid, String parentUuid, String viewUuid, String symbolGeneratorUuid,
            String name, String symbolType, String symbolSubType, String description, String label, String state,
            String iconName, String backgroundImage, String layout, String userData, String colorSource,
            Integer weight, Integer xPos, Integer yPos)
    {
        this.uuid = uuid;
        this.parentUuid = parentUuid;
        this.viewUuid = viewUuid;
        this.symbolGeneratorUuid = symbolGeneratorUuid;
        this.name = name;
        this.symbolType = symbolType;
        this.symbolSubType = symbolSubType;
        this.description = description;
        this.label = label;
        this.state = state;
        this.iconName = iconName;
        this.backgroundImage = backgroundImage;
        this.layout = layout;
        this.userData = userData;
        this.colorSource = colorSource;
        // A null weight or position keeps the current value, which is then written back unchanged.
        if (weight != null) this.weight = weight;
        if (xPos != null) this.xPos = xPos;
        if (yPos != null) this.yPos = yPos;
        // Every save clears the delete flag, so saving a symbol flagged as deleted makes it live
        // again.
        this.deleteFlag = 0;
        // Milliseconds become seconds: 1,700,000,123,456 ms gives 1,700,000,123, which fits in an
        // int.
        this.lastUpdateTime = (int) (System.currentTimeMillis() / 1000L);

        // This order must match values below, because the nth column takes the nth bound value.
        String[] columns = {"strParentUUID", "strViewGeneratorUUID", "strSymbolGeneratorUUID", "strName", "strType",
                "strSymbolType", "strSymbolSubType", "strDescription", "strLabel", "strState", "strIconName",
                "strBackgroundImage", "strLayout", "strUserData", "strColorSource", "nWeight", "nXpos", "nYpos",
                "fDelete", "nLastUpdateTime"};
        Object[] values = {this.parentUuid, this.viewUuid, this.symbolGeneratorUuid, this.name, this.type,
                this.symbolType, this.symbolSubType, this.description, this.label, this.state, this.iconName,
                this.backgroundImage, this.layout, this.userData, this.colorSource, this.weight, this.xPos, this.yPos,
                this.deleteFlag, this.lastUpdateTime};
        // The keys are read once into a list, so the column names and their literals come out in
        // the same order in both statement forms.
        ArrayList<String> extras = new ArrayList<String>(extraColumns.keySet());

        StringBuilder sql = new StringBuilder();
        if (persisted)
        {
            sql.append("UPDATE tblMapSymbols SET ");
            for (String column : columns) sql.append(column).append(" = ?, ");
            // Extra values go into the text as written rather than as parameters, so they use no
            // bind index.
            for (String column : extras) sql.append(column).append(" = ").append(extraColumns.get(column)).append(", ");
            // Drops the trailing comma and space left after the last assignment.
            sql.setLength(sql.length() - 2);
            sql.append(" WHERE strUUID = ?");
        }
        else
        {
            sql.append("INSERT INTO tblMapSymbols (").append(String.join(", ", columns));
            for (String column : extras) sql.append(", ").append(column);
            // strUUID comes last so that its placeholder follows all the others. With extras
            // {nWidth=40}, VALUES reads twenty question marks, then 40, then a final question
            // mark.
            sql.append(", strUUID) VALUES (");
            for (int i = 0; i < columns.length; i++) sql.append("?, ");
            for (String column : extras) sql.append(extraColumns.get(column)).append(", ");
            sql.append("?)");
        }
        Connection connection = diagram.connection;
        try (PreparedStatement statement = connection.prepareStatement(sql.toString()))
        {
            int index = 1;
            for (Object value : values)
            {
                // Null values are bound with the VARCHAR type, the integer columns included.
                if (value == null) statement.setNull(index++, Types.VARCHAR);
                else statement.setObject(index++, value);
            }
            // After the twenty values, index is 21, the placeholder of strUUID in both the WHERE
            // clause and the INSERT list.
            statement.setString(index, this.uuid);
            statement.executeUpdate();
        }
        // Set only after executeUpdate returns, so a failed statement leaves a new object to be
        // inserted on the next attempt.
        persisted = true;
        // Adds the object to the Diagram's indexes by uuid, or replaces its existing entry.
        diagram.add(this);
    }

    public void setProperties(String uuid, String parentUuid, String viewUuid, String symbolGeneratorUuid, String name,
            String symbolType, String symbolSubType, String description, String label, String state, String iconName,
            String backgroundImage, String layout, String userData, String colorSource, Integer weight, Integer xPos, Integer yPos)
    {
        update(uuid, parentUuid, viewUuid, symbolGeneratorUuid, name, symbolType, symbolSubType, description, label,
                state, iconName, backgroundImage, layout, userData, colorSource, weight, xPos, yPos);
    }

    /**
     * Sets and saves the state and takes the colour keys from the view's colour file.
     */
    @SneakyThrows
    public void setState(String newState, MapFileGenerator generator)
    {
        // The fields change before the UPDATE runs, and a failed statement does not roll them
        // back.
        this.state = newState;
        this.lastUpdateTime = (int) (System.currentTimeMillis() / 1000L);
        // Only strState and nLastUpdateTime are written, matched by uuid. persisted and the
        // Diagram's maps are left unchanged, and no row is created when none exists.
        try (PreparedStatement statement = diagram.connection.prepareStatement(
                "UPDATE tblMapSymbols SET strState = ?, nLastUpdateTime = ? WHERE strUUID = ?"))
        {
            statement.setString(1, newState);
            statement.setInt(2, lastUpdateTime);
            statement.setString(3, uuid);
            statement.executeUpdate();
        }
        // Without a generator, the colour keys keep their previous values.
        if (generator != null)
        {
            applyBaseColor(generator);
            applyStateColor(generator);
        }
    }

    public void applyBaseColor(MapFileGenerator generator)
    {
        // The base key is taken from symbolType alone.
        baseColorKey = symbolType;
    }

    public void applyStateColor(MapFileGenerator generator)
    {
        // The state key follows state and is null when no state is set.
        stateColorKey = state;
    }
}
