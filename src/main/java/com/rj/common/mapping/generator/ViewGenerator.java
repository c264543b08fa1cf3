/*
 * Root generator of a view. It adds a state colour mapping file, an optional command to run before
 * generation and an optional re-execution schedule. processValues first runs the command and waits
 * until it exits, then does the base processing. When a frequency is set, it then schedules a job
 * that runs the collector again later. Any throwable is rethrown unchanged through sneakyThrow,
 * and only the command and frequency take part in the save, resolve and restore cycle.
 */
package com.rj.common.mapping.generator;

import com.brirevex.JobEntryUtil;
import com.brirevex.ParameterMaps;
import com.rj.common.io.PathUtil;
import com.brirevex.StringUtils;
import com.brirevex.TimeUtil;
import com.rj.common.daemon.StreamCollector;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

public class ViewGenerator extends SingleSymbolGenerator
{
    /**
     * When absent, this defaults to the absolute path of
     * conf/viewgenerators/StateColorDefaultMapping.map under rootDir.
     */
    public String stateColorMappingFile;
	String preExecuteCommand;
	String reExecFrequency;

	public ViewGenerator(ViewMapper context)
	{
		super(context);
	}
	
    public void load(XmlElement element)
    {
        super.load(element);
    }
    
    public void loadAttributes(XmlElement element)
    {
        super.loadAttributes(element);
        
        File statusColorMappingFile = new File(context.generators.rootDir + "/conf/viewgenerators/StateColorDefaultMapping.map");
		this.stateColorMappingFile = element.toDocument(context.document).getValue("strStateColorMappingFile", statusColorMappingFile.getAbsolutePath());

		// These stay null when their elements are absent.
		this.preExecuteCommand = element.toDocument(context.document).getValue("strPreExecuteCommand", (String)null);		

		this.reExecFrequency = element.toDocument(context.document).getValue("strReExecFrequency", (String)null);		
    }
    
	public void applyFields(Boolean save, Logger logger, String tempDir)
	{
		super.applyFields(save, logger, tempDir);

		if(save)
		{
		    this.savedValues.put("m_strPreExecuteCommand".toUpperCase(), this.preExecuteCommand);
		}
		this.preExecuteCommand = ParameterMaps.resolveParameter(this.values, null, this.preExecuteCommand, logger, tempDir);

		if(save)
		{
		    this.savedValues.put("m_strReExecFrequency".toUpperCase(), this.reExecFrequency);
		}
		this.reExecFrequency = ParameterMaps.resolveParameter(this.values, null, this.reExecFrequency, logger, tempDir);
	}
	
    public void restoreFields()
    {
        super.restoreFields();

		this.preExecuteCommand = this.savedValues.get("m_strPreExecuteCommand".toUpperCase());
		this.reExecFrequency = this.savedValues.get("m_strReExecFrequency".toUpperCase());
    }
    
	public void processValues(HashMap<String, String> symbols, Logger logger, String tempDir)
	{   		
		try
		{
			// Unlike the other checks, "null" is matched here case-sensitively.
			if (this.preExecuteCommand != null &&
				this.preExecuteCommand.compareTo("") != 0 &&
				this.preExecuteCommand.compareTo("null") != 0)
			{
				// Runtime.exec splits the command on whitespace and runs it without a shell.
				Process process = Runtime.getRuntime().exec(this.preExecuteCommand);
				// Both pipes are drained by collectors started before the wait, so the child is
				// not blocked writing to a full pipe.
				StreamCollector error = new StreamCollector(process.getErrorStream(), false);
				StreamCollector output = new StreamCollector(process.getInputStream(), false);
			
				error.start();
				output.start();
	
				Boolean wait = true;
				// The loop polls once a second and ends only when exitValue returns, since
				// exitValue throws while the process is running; the exit code is not checked.
				while(wait)
				{
					if (process == null)
					{
						wait = false;
					}
	
					Integer returnCode = null;
					try
					{
						returnCode = process.exitValue();
						wait = false;
					}
					catch(IllegalThreadStateException ex)
					{
						// the process is still running
					}
	
					if (wait)
					{
						Thread.sleep(1000);
					}
				}
			}
			
			// Base processing starts only after the pre-command has exited.
			super.processValues(symbols, logger, tempDir);
			
			if (this.reExecFrequency != null &&
				this.reExecFrequency.compareToIgnoreCase("null") != 0 &&
				!StringUtils.isBlank(this.reExecFrequency))
			{
				// The expected format is "interval,user,count". For "1h,ops,3" the user is "ops"
				// and execCount is 3; for "1h" alone the values are "default" and 1, and a
				// non-numeric count also falls back to 1.
				String[] frequencyParts = StringUtils.split(this.reExecFrequency, ",");
				
				String userName = "default";
				if (frequencyParts.length > 1)
				{
					userName = frequencyParts[1];
				}
	
				String errorCount = "1";
				if (frequencyParts.length > 2)
				{
					errorCount = frequencyParts[2];
					if (!StringUtils.isNumeric(errorCount))
					{
						errorCount = "1";
					}
				}
				Integer execCount = Integer.parseInt(errorCount);
				
				Integer seconds = TimeUtil.toSeconds(frequencyParts[0]);
				// A job is scheduled only when the interval converts to a positive number of
				// seconds. It is due that many seconds after the current epoch second.
				if (seconds > 0)
				{
					Integer nextExecution = seconds + (int)(System.currentTimeMillis()/1000);
					
					String command = PathUtil.normalize(this.context.generators.rootDir + "/../jre/bin/java com.rj.monitoringplatform.DataCollectorServer " + this.context.generators.rootDir + "/../rjmonitoringplatform/conf/config.xml");
					
					JobEntryUtil.scheduleJob(this.context.generators.connection, this.context.generators.logger, nextExecution, "MapGenerator", command, "Automatic re-executed map generation job", 0, userName, execCount, true, null, null);
				}
			}
		}
		catch (Throwable ex)
		{
			throw sneakyThrow(ex);
		}
	}
	
    /**
     * Only the view-specific elements are built here; toXmlWithContent wraps them with the base
     * fields.
     */
    public String toXml()
    {
        StringBuilder xml = new StringBuilder();
        
        xml.append("\t\t<strStateColorMappingFile>" + StringUtils.escapeXml(this.stateColorMappingFile) + "</strStateColorMappingFile>\n");

		xml.append("\t\t<strPreExecuteCommand>" + StringUtils.escapeXml(this.preExecuteCommand) + "</strPreExecuteCommand>\n");

		xml.append("\t\t<strReExecFrequency>" + StringUtils.escapeXml(this.reExecFrequency) + "</strReExecFrequency>\n");

        return super.toXmlWithContent(xml.toString());
    }

    public void loadFromMap(HashMap<String, String> item)
    {
        super.loadFromMap(item);
        
        this.stateColorMappingFile = item.get("strStateColorMappingFile".toUpperCase());
        // The text "null" is treated as missing, just like an absent key.
        if (this.stateColorMappingFile == null || this.stateColorMappingFile.compareToIgnoreCase("null") == 0)
        {
            File config = new File(context.generators.rootDir + "/conf/viewgenerators/StateColorDefaultMapping.map");
            this.stateColorMappingFile = config.getAbsolutePath();
        }

		this.preExecuteCommand = item.get("strPreExecuteCommand".toUpperCase());
		this.reExecFrequency = item.get("strReExecFrequency".toUpperCase());
    }
    
    public HashMap<String, String> toMap()
    {
        HashMap<String, String> map = null;
        map = super.toMap();

        map.put("strStateColorMappingFile".toUpperCase(), this.stateColorMappingFile);

		map.put("strPreExecuteCommand".toUpperCase(), this.preExecuteCommand);
		map.put("strReExecFrequency".toUpperCase(), this.reExecFrequency);

        return map;
    }
    
    public BaseSymbolGenerator duplicate()
    {
        ViewGenerator copy = new ViewGenerator(this.context);
        copy.loadFromMap(this.toMap());
        return copy;
    }

    // rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
