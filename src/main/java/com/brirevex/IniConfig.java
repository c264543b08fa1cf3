package com.brirevex;

import com.rj.common.io.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represents an INI configuration file.
 */
public class IniConfig {

    /**
     * Null after the no-argument constructor; save then does nothing.
     */
    String					filePath	= null;
    File					file;
    public HashMap<String, HashMap<String, String>>   sections;
    public ArrayList<String>								sectionNames	= new ArrayList<String>();
    public HashMap<String, ArrayList<String>>				sectionKeys		= new HashMap<String, ArrayList<String>>();
    Long					loadedAt;

    public IniConfig() {
        
    }
    
    public IniConfig(String path) {
        filePath = path;
        
        load(filePath);
    }
    

    public void reload() {
        
        load(filePath);
    }
    
    public void load(String path) {
        
        // Read all the lines from the INI file.
        try {
            file = new File(path);
            // Taken before reading, so an edit made during the read counts as a later change.
            loadedAt = System.currentTimeMillis();
            
            String	iniSection = "";
            // Only sections is rebuilt; sectionNames and sectionKeys keep what earlier loads
            // added.
            sections	= new HashMap<String, HashMap<String, String>>();
            
            FileInputStream	iniFile = new FileInputStream(path);
            BufferedReader	reader = new BufferedReader(new InputStreamReader(iniFile));
            
            while (reader.ready()) {
            
                String line = reader.readLine();
                
                // Only non empty lines that don't start with # are considered as valid. Also, only
                // lines that start with [ are considered as section headers, and lines that include
                // anything else must define a parameter = value line.
                if (line != null && line.length()>0) {
                    // A line whose '=' is at position 0 is skipped. "a=b=c" gives key "a" and
                    // value "b=c"; nothing is trimmed, so "a = b" gives key "a " and value " b".
                    if (line.charAt(0)!='#' && (line.charAt(0)=='[' || line.indexOf("=")>0)) {

                        if (line.charAt(0) == '[') {
                            // A header with no ']' makes substring throw, which ends the load
                            // through the catch.
                            iniSection = line.substring(1, line.indexOf(']'));
                            
                            // A repeated header reuses the first section, so the keys of both
                            // merge.
                            if ( ! sections.containsKey(iniSection)) {
                                sections.put(iniSection, new HashMap<String, String>());
                                sectionNames.add(iniSection);
                                
                                ArrayList<String>	keyList = new ArrayList<String>();
                                sectionKeys.put(iniSection, keyList);
                            }
                        }
                        else {
                            String	key   = line.substring(0, line.indexOf('='));
                            String	value = line.substring(line.indexOf('=')+1, line.length());
                            
                            // Keys before any section header go to the unnamed section.
                            if ("".compareToIgnoreCase(iniSection) == 0 && sections.containsKey("") == false) {
                                sections.put(iniSection, new HashMap<String, String>());
                                sectionNames.add(iniSection);
                                
                                ArrayList<String>	keyList = new ArrayList<String>();
                                sectionKeys.put(iniSection, keyList);
                            }
                            
                            if (sections.containsKey(iniSection)) {
                                sections.get(iniSection).put(key, value);
                                // A repeated key keeps the last value in the map but appears twice
                                // in sectionKeys.
                                sectionKeys.get(iniSection).add(key);
                            }
                        }
                    }
                }
            }
        }
        catch(Throwable e) {
            // Rethrow unchanged, checked exceptions included.
            throw IniConfig.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * sections is null until a load has run.
     */
    public boolean hasKey(String section, String key) {
        boolean hasKey = false;
        
        if (sections.containsKey(section) && sections.get(section).containsKey(key))
            hasKey = true;
        
        return hasKey;
    }    
    
    public String getValue(String section, String key) {
        String value = null;
        
        if (sections.containsKey(section) && sections.get(section).containsKey(key))
            value = sections.get(section).get(key);
        
        return value;
    }    
    
    /**
     * Only keys already present are updated; unknown sections or keys are ignored.
     */
    public void setValue(String section, String key, String value) {
        if (sections.containsKey(section) && sections.get(section).containsKey(key))
            sections.get(section).put(key, value);
    }    

    public void save() {
        
        if (filePath != null) {
            
            String iniSection = null;
            
            // The file is read again so comments, order and unknown lines survive; only known keys
            // are rewritten as key=value. Lines before the first header are never rewritten, since
            // iniSection is still null there.
            String[]	lines = FileUtil.readLines(filePath);
            
            // Replace the values of the known keys in the lines of the file.
            Integer	current = 0;
            for (String line : lines) {
                if (line.length()>0) {
                    if (line.charAt(0)!='#' && (line.charAt(0)=='[' || line.indexOf("=")>0)) {
                        if (line.charAt(0) == '[') {
                            iniSection = line.substring(1, line.indexOf(']'));
                        }
                        else {
                            String	key   = line.substring(0, line.indexOf('='));
                            
                            if (iniSection != null && sections.get(iniSection) != null) {
                                
                                HashMap<String, String>	sectionMap = sections.get(iniSection);

                                if (key != null && sectionMap.get(key) != null) {
                                    lines[current] = key + "=" + sectionMap.get(key);
                                }
                            }
                        }
                    }
                }
                
                // Advances for every line, skipped ones included, to stay aligned with lines.
                current++;
            }
            
            // Save the configuration.
            FileUtil.writeLines(filePath, lines);
        }
    }

    public long getLastModified() {
        return file.lastModified();
    }
    
    public boolean isModified() {
        // Compares the load time with the file's modification time, both in milliseconds;
        // File.lastModified gives 0 for a missing file.
        return ( loadedAt.doubleValue()<file.lastModified() );
    }

    /**
     * The unchecked cast is erased, so a checked exception passes through as if unchecked; the
     * return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
