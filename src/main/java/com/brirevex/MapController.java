/*
 * Builds one Diagram per distinct view generator uuid in tblMapSymbols, keyed by that uuid.
 * acquire and release delegate to the view generators, so setViewGenerators must be called before
 * either; the constructor leaves that field null.
 */
package com.brirevex;

import com.rj.common.mapping.generator.ViewGenerators;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * The maps the servlet shows: one Diagram per view generator uuid found in tblMapSymbols. Callers
 * hold acquire() ... release() around their use; the lock is the view generators' one.
 */
public class MapController
{
    Connection connection;
    Logger logger;
    ViewGenerators viewGenerators;
    /**
     * diagrams() hands out this same map, so callers see later loads and reloads.
     */
    public HashMap<String, Diagram> diagramsByUuid = new HashMap<String, Diagram>();

    public MapController(Connection connection, Logger logger)
    {
        this.connection = connection;
        this.logger = logger;
    }

    /**
     * SQL errors escape unchecked through SneakyThrows.
     */
    @SneakyThrows
    public void load()
    {
        // Clearing first drops diagrams whose uuid no longer appears in the table.
        diagramsByUuid.clear();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT DISTINCT strViewGeneratorUUID FROM tblMapSymbols");
                ResultSet views = statement.executeQuery())
        {
            while (views.next())
            {
                reloadView(views.getString(1));
            }
        }
    }

    public void setViewGenerators(ViewGenerators viewGenerators)
    {
        this.viewGenerators = viewGenerators;
    }

    public HashMap<String, Diagram> diagrams()
    {
        return diagramsByUuid;
    }

    public void reloadView(String viewUuid)
    {
        // Replaces any earlier Diagram under this uuid with a freshly built one.
        diagramsByUuid.put(viewUuid, new Diagram(logger, connection, viewUuid));
    }

    public void acquire()
    {
        viewGenerators.acquire();
    }

    public void release()
    {
        viewGenerators.release();
    }
}
