/*
 * Loads every tblMapSymbols row of one view through a single connection. Each row is indexed two
 * ways: by upper-cased uuid in symbols, and under its upper-cased parent uuid in childrenByParent.
 * Rows typed Link become Link objects and all other rows become DiagramObjects. Symbols that save
 * themselves call add, so the maps stay current without a reload. A generator passed to
 * setGenerator is kept, and its colour keys are applied again after each refresh.
 */
package com.brirevex;

import com.rj.common.database.ResultSetParser;
import com.rj.common.mapping.generator.MapFileGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * One map (view): the rows of tblMapSymbols of a view generator, deleted-flagged ones included.
 * root is the view's own symbol (the one without a parent).
 */
public class Diagram
{
    Logger logger;
    /**
     * Shared with every symbol, which runs its own INSERT and UPDATE statements through it.
     */
    Connection connection;
    public String viewUuid;
    public DiagramObject root;
    // upper-cased uuid -> symbol or link
    public HashMap<String, DiagramObject> symbols = new HashMap<String, DiagramObject>();
    // upper-cased parent uuid -> the uuids of its children
    public HashMap<String, HashMap<String, DiagramObject>> childrenByParent = new HashMap<String, HashMap<String, DiagramObject>>();
    /**
     * Kept so that refresh can reapply the colour keys to newly loaded symbols. It stays null
     * until setGenerator is given one.
     */
    MapFileGenerator generator;

    public Diagram(Logger logger, Connection connection, String viewUuid)
    {
        this.logger = logger;
        this.connection = connection;
        refresh(viewUuid);
    }

    @SneakyThrows
    public void refresh(String viewUuid)
    {
        this.viewUuid = viewUuid;
        // Both maps and root are cleared first, so symbols from a previously loaded view never
        // stay mixed with the new ones.
        symbols.clear();
        childrenByParent.clear();
        root = null;
        ResultSetParser records;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM tblMapSymbols WHERE strViewGeneratorUUID = ?"))
        {
            statement.setString(1, viewUuid);
            try (ResultSet resultSet = statement.executeQuery())
            {
                records = new ResultSetParser(resultSet);
            }
        }
        while (records.next())
        {
            DiagramObject symbol;
            // The type match ignores case. Any other strType, null included, gives a plain symbol.
            if ("Link".equalsIgnoreCase(records.getString("strType")))
            {
                symbol = new Link(this, records);
            }
            else
            {
                symbol = new DiagramObject(this, records);
            }
            add(symbol);
        }
        if (generator != null)
        {
            setGenerator(generator);
        }
    }

    void add(DiagramObject symbol)
    {
        // Putting a uuid that is already present replaces its entry, which is how a symbol that
        // saves itself again takes back its own place.
        symbols.put(symbol.uuid.toUpperCase(), symbol);
        // A symbol without a parent becomes root. When several rows have no parent, the last one
        // added wins.
        if (symbol.parentUuid == null)
        {
            root = symbol;
        }
        else
        {
            // A parent's bucket is created on first use. Keys are upper-cased, so uuids that
            // differ only in case share one bucket.
            childrenByParent.computeIfAbsent(symbol.parentUuid.toUpperCase(), k -> new HashMap<String, DiagramObject>())
                    .put(symbol.uuid.toUpperCase(), symbol);
        }
    }

    public DiagramObject findSymbol(String uuid)
    {
        // The lookup ignores case because add upper-cases the keys.
        return symbols.get(uuid.toUpperCase());
    }

    /**
     * The symbol a generator made under a parent symbol (null for the view's root) with a name.
     */
    public DiagramObject findSymbol(String parentUuid, String symbolGeneratorUuid, String name)
    {
        // A linear scan over all symbols. When several symbols match, the one returned depends on
        // HashMap iteration order.
        for (DiagramObject symbol : symbols.values())
        {
            // A null parentUuid matches only parentless symbols; otherwise the parent comparison
            // ignores case.
            if (StringUtils.isEqual(symbol.name, name)
                    && StringUtils.isEqual(symbol.symbolGeneratorUuid, symbolGeneratorUuid)
                    && (parentUuid == null ? symbol.parentUuid == null : parentUuid.equalsIgnoreCase(symbol.parentUuid)))
            {
                return symbol;
            }
        }
        return null;
    }

    /**
     * Takes the colour keys of every symbol from the view's colour file.
     */
    public void setGenerator(MapFileGenerator generator)
    {
        // Stored before the null check, so passing null also stops refresh from reapplying colour
        // keys.
        this.generator = generator;
        if (generator != null)
        {
            for (DiagramObject symbol : symbols.values())
            {
                symbol.applyBaseColor(generator);
                symbol.applyStateColor(generator);
            }
        }
    }

    public void close()
    {
        // Only the two indexes are emptied; root keeps its value.
        symbols.clear();
        childrenByParent.clear();
    }
}
