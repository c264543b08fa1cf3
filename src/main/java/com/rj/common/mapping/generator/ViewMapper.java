/*
 * Owns one tree of symbol generators, either parsed from a view XML file or built in code around a
 * new root ViewGenerator. Every generator is indexed by upper-cased UUID in generatorsByUuid, and
 * children are attached to parents through parentUuid. applyMappings flags the view's database
 * symbols for deletion, regenerates the tree from the root, and can then delete rows that are
 * still flagged. Other methods write the tree back to XML in breadth-first order, swap a generator
 * for one of another type, and copy the whole tree into a new view with fresh UUIDs.
 */
package com.rj.common.mapping.generator;

import com.brirevex.AuthException;
import com.brirevex.Diagram;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.io.FileUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

public class ViewMapper implements GeneratorConfig
{
	ViewGenerators generators;
	Document document;
	XmlElement rootNode;
    String name;
	public BaseSymbolGenerator rootGenerator;
	public File file;
	/**
	 * Keys are upper-cased UUIDs, so every lookup must upper-case its key too.
	 */
	public HashMap<String, BaseSymbolGenerator> generatorsByUuid = new HashMap<String, BaseSymbolGenerator>();
	/**
	 * This is rebuilt on each call to applyMappings.
	 */
	public Diagram mapJob;

	public ViewMapper(ViewGenerators generators, File file)
	{
		this.generators = generators;
		loadViewFile(file);
	}

	/**
	 * The root's UUID, view UUID and parent UUID are all the given uuid; the self-parent is what
	 * marks it as root. xPos and yPos must not be null.
	 */
	public ViewMapper(ViewGenerators generators, String uuid, String name, String description, String label, String state,
			String iconName, String background, String layout, Integer xPos, Integer yPos)
	{
		this.generators = generators;

		this.name = name;

		rootGenerator = new ViewGenerator(this);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("strUUID".toUpperCase(), uuid);
		map.put("strViewUUID".toUpperCase(), uuid);
		map.put("strParentUUID".toUpperCase(), uuid);
		map.put("strName".toUpperCase(), name);
		map.put("strType".toUpperCase(), "View");
		map.put("strState".toUpperCase(), state);
		map.put("strDescription".toUpperCase(), description);
		map.put("strLabel".toUpperCase(), label);
		map.put("strIconName".toUpperCase(), iconName);
		map.put("strBackgroundImage".toUpperCase(), background);
		map.put("strLayout".toUpperCase(), layout);
		map.put("nXpos".toUpperCase(), xPos.toString());
		map.put("nYpos".toUpperCase(), yPos.toString());
		map.put("strStateColorMappingFile".toUpperCase(), generators.rootDir + "/conf/viewgenerators/StateColorDefaultMapping.map");

		rootGenerator.loadFromMap(map);

		generatorsByUuid.put(rootGenerator.uuid.toUpperCase(), rootGenerator);
	}

	public String toXml()
	{
		// This is a FIFO queue, so the output lists each level of the tree before the next one,
		// starting at the root.
		ArrayList<BaseSymbolGenerator> symbolGenerators = new ArrayList<BaseSymbolGenerator>();
		
		StringBuilder xml = new StringBuilder();

		xml.append("<ViewGenerator>\n");

		symbolGenerators.add(rootGenerator);

		while(symbolGenerators.size() > 0)
		{
			BaseSymbolGenerator item = symbolGenerators.remove(0);

			for(BaseSymbolGenerator child : item.children)
			{
				symbolGenerators.add(child);
			}	

			xml.append(item.toXml());
		}

		xml.append("</ViewGenerator>");

		return xml.toString();
	}

	public final void loadViewFile(File file)
	{
		generators.logger.info("Mapper::Processing View file:" + file.getAbsolutePath());

		this.name = file.getName();
		this.file = file;
		this.document = new  Document(file);
		// parseRoot ignores its argument.
		this.parseRoot(null);
	}

	public void parseRoot(XmlElement element) 
	{
		parseSymbolGenerators();
	}
	public void parseSymbolGenerators() 
	{
		ArrayList<BaseSymbolGenerator> newGenerators = new ArrayList<BaseSymbolGenerator>();

		ArrayList<XmlElement> elements = document.getElements("SymbolGenerator");
		for(XmlElement element : elements)
		{
			// An element without strType is treated as a Container.
			String type = element.getText(document, "strType", "Container");

			BaseSymbolGenerator generator;
			// createGenerator throws AuthException for unknown types, so the else branch below is
			// not reached for them.
			generator = createGenerator(type);
			generator.load(element);
			if (generator != null)
			{
				newGenerators.add(generator);
				generatorsByUuid.put(generator.uuid.toUpperCase(), generator);

				// If several generators have type View, the last one becomes the root.
				if (generator.type.compareToIgnoreCase("View") == 0)
				{
					this.rootGenerator = generator;
				}
			}
			else
			{
				generators.logger.severe("ViewGenerator::Error:Invalid symbol generator type was found:" + type );
			}
		}

		// Parents are linked in a second pass so that a child listed before its parent in the file
		// is still attached. A self-parented root is neither attached nor logged.
		for(BaseSymbolGenerator child : newGenerators)
		{
			BaseSymbolGenerator parent = generatorsByUuid.get(child.parentUuid.toUpperCase());
			if (parent != null && parent.uuid.compareTo(child.uuid) != 0)
			{
				parent.children.add(child);

				parent.childrenByKey.put(child.uuid, child);
			}
			else if (parent == null)
			{
				generators.logger.severe("ViewGenerator:" + "No Parent was found for symbol:" + child.getName());
			}
		}
	}
	/**
	 * Only direct children are checked, and names are compared ignoring case.
	 */
	public Boolean isNameAvailable(BaseSymbolGenerator parent, String name)
	{
		Boolean value = true;
		for(BaseSymbolGenerator child : parent.children)
		{
			if (child.name.compareToIgnoreCase(name) == 0)
	        {
		        value = false;
	        }
		}

		return value;
	}

    public void applyMappings(Logger logger, String tempDir)
	{
		this.mapJob = new Diagram(generators.logger, generators.connection, rootGenerator.uuid);

		//mark all symbols of this view for deletion
		String cmd = "UPDATE tblMapSymbols SET fDelete = 1 WHERE strViewGeneratorUUID = '" + rootGenerator.uuid.replace("'", "''") + "'";
		DatabaseUtil.execute(generators.connection, cmd, DatabaseOperation.NonQuery);

		rootGenerator.generate(null, logger, tempDir);

		// Rows still flagged after generation are removed only when removeDeletedMapSymbols is
		// set; otherwise they remain with fDelete = 1.
		if(this.generators.removeDeletedMapSymbols)
		{	
		    cmd = "DELETE FROM tblMapSymbols WHERE fDelete = 1 AND strViewGeneratorUUID = '" + rootGenerator.uuid.replace("'", "''") + "'";
		    DatabaseUtil.execute(generators.connection, cmd, DatabaseOperation.NonQuery);
		}
	}
	/**
	 * The new generator is loaded from the old one's map and takes its UUID slot and its root
	 * role. It also takes the parent's child entry and, by reference, the children, values,
	 * savedValues and symbol. The childrenByKey entry is overwritten because the UUID stays the
	 * same.
	 */
	public BaseSymbolGenerator changeType(BaseSymbolGenerator symbol, String newType)
    {
        BaseSymbolGenerator copy = createGenerator(newType);
        copy.loadFromMap(symbol.toMap());
        copy.type = newType;
        
        symbol.context.generatorsByUuid.put(symbol.uuid.toUpperCase(), copy);
        
        if (symbol.context.rootGenerator == symbol)
        {
            symbol.context.rootGenerator = copy;
        }
        if (symbol.parentUuid != null && symbol.parentUuid.compareToIgnoreCase("null") != 0)
        {
            BaseSymbolGenerator parent = symbol.context.generatorsByUuid.get(symbol.parentUuid.toUpperCase());
            parent.children.remove(symbol);
            parent.children.add(copy);
            parent.childrenByKey.put(copy.uuid, copy);
        }

        copy.children = symbol.children;
        copy.childrenByKey = symbol.childrenByKey;
        copy.values = symbol.values;
        copy.savedValues = symbol.savedValues;
        copy.symbol = symbol.symbol;
        
        return copy;
    }
	/**
	 * Type names are matched ignoring case, and any other type throws AuthException.
	 */
	public BaseSymbolGenerator createGenerator(String type)
    {
        BaseSymbolGenerator  generator = null;
        if (type.compareToIgnoreCase("View") == 0)
        {
            generator = new ViewGenerator(this);
        }
        if (type.compareToIgnoreCase("Container") == 0)
        {
            generator = new SingleSymbolGenerator(this);
        }
        if (type.compareToIgnoreCase("CSV") == 0)
        {
        	generator = new DatabaseMappingGenerator(this);
        }
        if (type.compareToIgnoreCase("SQL") == 0)
        {
            generator = new SqlSymbolGenerator(this);
        }
        
        if (type.compareToIgnoreCase("SNMP") == 0)
        {
            generator = new SnmpViewGenerator(this);
        }
        
        if (type.compareToIgnoreCase("LinkALL") == 0)
        {
            generator = new SymbolPairGenerator(this);
        }
        
        if (type.compareToIgnoreCase("LinkSQL") == 0)
        {
			generator = new LinkSqlGenerator(this);
        }
		if (generator == null)
        {
            throw new AuthException("No support exists for Symbol Generator type:" + type);
        }
        
        return generator;
    }

    public void saveToFile()
    {
        FileUtil.writeFile(this.file.getAbsolutePath(), this.toXml());
    }

    //region GeneratorConfig Members

    public GeneratorConfig copy()
    {
        return rootGenerator;
    }

    public String getDescription()
    {
       return rootGenerator.getDescription();
    }

    public String getName()
    {
       return rootGenerator.getName();
    }

    //endregion

    public ViewMapper copyToNewView(String path)
    {
        // path is appended to viewGeneratorsDir as plain text, and its last component becomes the
        // new view's name.
        File copyLocation = new File(generators.viewGeneratorsDir + path);
        String name = copyLocation.getName();

        ViewMapper newMap = new ViewMapper(generators, UUID.randomUUID().toString(),
            name, 
            rootGenerator.description,
            rootGenerator.label,
            rootGenerator.state,
            rootGenerator.iconName,
            rootGenerator.backgroundImage,
            rootGenerator.layout,
            -1, -1);

        ArrayList<BaseSymbolGenerator> parents = new ArrayList<BaseSymbolGenerator>();
        HashMap<String,String> keyMap = new HashMap<String,String>();
        parents.add(rootGenerator);
        // Breadth-first order puts each parent before its children. For a root R with child C,
        // keyMap has R mapped to R' before C is copied, so C's copy gets R' as its parent.
        while(parents.size() > 0)
        {
            BaseSymbolGenerator item = parents.remove(0);
            BaseSymbolGenerator copy;
            copy = item.duplicate();

            String newUuid = UUID.randomUUID().toString();
            keyMap.put(item.uuid, newUuid);
            copy.uuid = newUuid;

            copy.context = newMap;

            newMap.generatorsByUuid.put(copy.uuid.toUpperCase(), copy);

            // The copied view becomes self-parented, takes the new name and replaces the root set
            // up by the constructor.
            if (copy.type.compareToIgnoreCase("View") == 0)
            {
                copy.viewUuid = copy.uuid;
                copy.parentUuid = copy.uuid;
                copy.name = name;

                newMap.rootGenerator = copy;
                newMap.name = name;
            }
            else
            {
                // This relies on the root being copied first, which holds because the queue starts
                // with it.
                copy.viewUuid = newMap.rootGenerator.viewUuid;
                copy.parentUuid = keyMap.get(item.parentUuid);
            }

            BaseSymbolGenerator copyParent;
            copyParent = newMap.generatorsByUuid.get(copy.parentUuid.toUpperCase());
            if (copyParent != null && copyParent.uuid.compareTo(copy.uuid) != 0)
            {
                copyParent.children.add(copy);
                copyParent.childrenByKey.put(copy.uuid, copy);
            }

            for(BaseSymbolGenerator generator : item.children)
            {
                parents.add(generator);
            }
            newMap.file = copyLocation;
        }

        // The new view is registered by root UUID as stored, not upper-cased, and by the path
        // argument.
        generators.viewGenerators.put(newMap.rootGenerator.uuid, newMap);
        generators.viewGeneratorsByName.put(path, newMap);
        
        return newMap;
    }

    public void deleteTree(BaseSymbolGenerator symbol)
    {
        // Deletion is delegated to the symbol's parent, found by the upper-cased parentUuid.
        BaseSymbolGenerator parent = this.generatorsByUuid.get(symbol.parentUuid.toUpperCase());
        parent.deleteTree(symbol);
    }
    
	public String getRelativeDirectory()
	{
		String path = null;
		
		File viewGeneratorDir = new File(this.generators.viewGeneratorsDir);
		
		path = this.file.getParentFile().getAbsolutePath();
		// The prefix viewGeneratorsDir is removed. For a directory /a/views and a file
		// /a/views/x/y.xml this gives "/x", and getRelativePath gives "/x/y.xml".
		path = path.substring(viewGeneratorDir.getAbsolutePath().length());
		
		return path;
	}
	
	public String getRelativePath()
	{
		String relativePath = null;
		
		File viewGeneratorDir = new File(this.generators.viewGeneratorsDir);
		
		relativePath = this.file.getAbsolutePath();
		relativePath = relativePath.substring(viewGeneratorDir.getAbsolutePath().length());
		
		return relativePath;
	}
}
