package com.rj.discovery;

import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.CommonApiJni;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.xmlparser.Document;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A DiscoveryItem of type "Line". Each run writes at most one row into tableName, then passes its
 * field values down to the child items.
 */
public class LineDiscovery
extends DiscoveryItem
{
    // the values of this run's line so far (upper-cased names), read by the async field items
    HashMap<String,String> rowValues = new HashMap<String,String>();

    public LineDiscovery(Document xml, DiscoveryRules rules, String id)
    {
        super(xml,rules, id);
        type = "Line";
        className = "DiscoveryLineItem";
    }


    /**
     * Runs the line discovery: processes the field items, inserts or updates
     * the row in the table, then runs the child items with the current values.
     */
    @Override
    public void execute()
    {
        String sValues = "";
        String sKeys = "";
        String strCondition = "";

        Boolean foundInDatabase;
		Boolean bUpdate;

		// Stop if the native preparation call fails
        if( CommonApiJni.CommonPrepareCommandForExecute() == 0 )
             return;

        // Process all of the field items to prepare them for execution.
		rowValues = new HashMap<String,String>(this.parameters);
		for(int i = 0;i < this.fieldItems.size();i++)
		{
			(this.fieldItems.get(i)).process(this.parameters);
			rowValues.put(this.fieldItems.get(i).tableField.toUpperCase(), this.fieldItems.get(i).value);
		}

		// With no field items, no SQL is built, but the child items below still run with the
		// inherited parameters.
		if( this.fieldItems.size() > 0 )
		{			
			foundInDatabase = existsInDatabase();

			if( this.skipResults == false && this.owner.connection != null )
			{
				// INSERT runs only when a connection exists and the row was not found. A
				// possible-update line inserts only once it is initialized. Every other case,
				// including a row already present, takes the UPDATE branch.
				if( this.owner.connection != null && 
					(foundInDatabase == false) && ( this.possibleUpdateLine == false || ( this.possibleUpdateLine == true && this.initialized ) ) )	// Do not create new row if it is only a possible update
				{
					sKeys = "INSERT INTO " + this.tableName + "( ";
	
					for(int i=0;i < this.fieldItems.size();i++)
					{
						DiscoveryFieldItem item = this.fieldItems.get(i);

						// Ignored fields are left out of the INSERT only; the UPDATE below writes
						// every field.
						if( item.ignoreField == false )
						{
							sKeys += item.tableField + ",";

							// numericLiteral returns null for a missing or non-numeric value, and
							// string concatenation turns that into the SQL keyword null. For
							// example, " 12 " becomes 12 and "abc" becomes null.
							if (item.fieldType.compareToIgnoreCase("Int") == 0)
								sValues += numericLiteral( item.value ) + ",";
							if (item.fieldType.compareToIgnoreCase("String") == 0)
							{
								if(item.value == null)
									sValues += "'',";
								else
									sValues += "'" + DatabaseUtil.escape( item.value ) + "',";
							}
						}
					}

					// Compose the final statement to execute
					sKeys = StringUtils.trimTrailingComma(sKeys);

					// Both lists end with a comma, which trimTrailingComma drops.
					sValues = StringUtils.trimTrailingComma(sValues);

					String strSQL = sKeys + ") VALUES (" + sValues + ")";

					this.owner.logger.info("Insert SQL command:=" + strSQL);
					
					// If we have reached the max number of records, then log an error and quit
					if( this.owner.uniqueCounter != -1 && this.owner.uniqueCounter <= this.owner.recordCount )
					{
						// A uniqueCounter of -1 means no limit. Otherwise, once recordCount
						// reaches it, rows are only logged and never inserted.
						this.owner.logger.severe("Error::Discovery Lines license limits:" + this.owner.uniqueCounter + " was reached. ");
					}
					else
					{
						// The count goes up before the statement runs.
						this.owner.recordCount++;
						DatabaseUtil.execute(this.owner.connection, strSQL, DatabaseUtil.DatabaseOperation.NonQuery);
					}
				}
				else
				{
					bUpdate = true;

					if (this.updateOnChangeOnly == true) 
					{
						// When only changes should be written, an unchanged row issues no UPDATE
						// at all.
						bUpdate = this.hasChanged(null);
					}
				
					if (bUpdate) 
					{

						sKeys = "UPDATE " + this.tableName + " SET ";

						for(int i=0;i <  this.fieldItems.size();i++)
						{
							DiscoveryFieldItem item = this.fieldItems.get(i);

							sKeys +=  item.tableField + " = ";

							if (item.fieldType.compareToIgnoreCase("Int") == 0)
								sKeys += numericLiteral( item.value ) + ",";
							if (item.fieldType.compareToIgnoreCase("String") == 0)
							{
								if( item.value == null )
									sKeys  += "'',";
								else
									sKeys  += "'" + DatabaseUtil.escape( item.value ) + "',"; 
							}

						   // Key fields also build the WHERE clause. A null Int key uses "is
						   // null", because "= null" matches nothing in SQL. A null String key
						   // compares to '', which is how INSERT stores a null string.
						   if( item.isKey )
						   {
								strCondition += item.tableField;

								if (item.fieldType.compareToIgnoreCase("Int") == 0)
								{
									String number = numericLiteral( item.value );

									if(number == null)
										strCondition += " is null AND ";
									else
										strCondition += " = " + number + " AND ";
								}
								if (item.fieldType.compareToIgnoreCase("String") == 0)
								{
									if(item.value == null)
										strCondition += " = '' AND ";
									else
										strCondition += " = '" + DatabaseUtil.escape( item.value ) + "' AND ";
								}

						   }
						}
					

						if( strCondition.length() > 0 )
						{
							// This drops the trailing "AND " (4 characters), so "a = 1 AND "
							// becomes "a = 1 ".
							strCondition = strCondition.substring(0,strCondition.length() - 4);
						}

						// Compose the final statement to execute
						sKeys = StringUtils.trimTrailingComma(sKeys);

						String strSQL = sKeys + " WHERE " + strCondition;
						
						strSQL = ParameterMaps.resolveParameter( this.parameters, null, strSQL, this.owner.logger, this.owner.rootDir+ "/temp/");

						this.owner.logger.info("Update SQL command:=" + strSQL);
						DatabaseUtil.execute(this.owner.connection, strSQL, DatabaseUtil.DatabaseOperation.NonQuery);
					}
				}
			}
		}

		// Now perform any sub-ordinated tree item
		// First prepare our current working set of data, which will contain all fields
		// currently present and their last values.
		HashMap currentWorkingData = (HashMap) this.parameters.clone();
		// This stays null when there are no parameterValues, and the children then receive null.
		HashMap currentEnvironmentData = null;
		
		if( parameterValues != null )
		{
			currentEnvironmentData = (HashMap) this.parameterValues.clone();
		}

		// Add the values from each field (as well as from all internal HashMaps if any)
		// to the master list of currently working data. These are the current values of all
		// items including all fields and child values if available.
		for(int i=0;i < this.fieldItems.size();i++)
		{
			DiscoveryFieldItem item = this.fieldItems.get(i);
			// Names are upper-cased so children can look them up regardless of case. A field
			// overwrites an inherited parameter of the same name.
			currentWorkingData.put(item.tableField.toUpperCase(), item.value);

			if( item.resultMap != null && item.resultMap.size() > 0 )
			{
				String[] arrKeys = new String[item.resultMap.size()];
				// Only one entry is used: the first key in the map's iteration order. It is looked
				// up again in upper case, so a key stored in another case yields null and is
				// skipped.
				String key = item.resultMap.keySet().toArray(arrKeys)[0];
				Iterator it;
				HashMap map = item.resultMap.get(key.toUpperCase());

				if( map != null )
				{
					it = map.keySet().iterator();

					while( it.hasNext() )
					{
						key = (String) it.next();
						currentWorkingData.put(key.toUpperCase(), map.get(key));
					}
				}
			}
		}
		
		// Now execute any child items (using their own discovery process). Pass them the current
		// working data, which will be used to update the field/variable values with the newest
		// ones from the current level.
		String[] childrenNames = this.childrenNameList.split(",");

		for(String childName: childrenNames)
		{
			// Names are matched in upper case. A name with no child, including the empty name that
			// an empty list splits into, is skipped.
			DiscoveryItem item = this.childItems.get(childName.toUpperCase());
			
			if( item != null )
			{
				// Each child gets its own shallow copy, so entries one child adds do not reach its
				// siblings. The environment map is shared by all children.
				item.run((HashMap) currentWorkingData.clone(), currentEnvironmentData);
			}
		}
    }

	/** 
	 * Override toXml method to serialize the LineDiscovery object's internal
	 * values into an XML string.
	 */
	@Override
	public String toXml()
    {
    	return super.toXml();
	}	

	/**
	 * Returns the value as a numeric SQL literal, or null when the value
	 * is missing or is not a number.
	 */
	private static String numericLiteral(String value)
	{
		// BigDecimal accepts forms such as "-0.5", "+7" and "1e3". The trimmed text is returned
		// as-is, while "", "NaN" and hex text give null.
		if( value == null )
			return null;

		String trimmed = value.trim();

		try
		{
			new BigDecimal(trimmed);
			return trimmed;
		}
		catch( NumberFormatException e )
		{
			return null;
		}
	}

}
