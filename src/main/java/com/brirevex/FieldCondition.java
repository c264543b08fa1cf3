package com.brirevex;

import com.rj.common.xmlparser.Document;

import java.util.logging.Logger;

/**
 *  Evaluates logical conditions for individual field of the database
 * 
 *  
 */
public class FieldCondition
{
Logger logger = null;
String fieldName = null;
String condition = null;
String value = null;
String fieldType = null;
Document document = null;

	/** Constructor the field condition element <FieldCondition></FieldCondition> */
	public FieldCondition(Document p_document, Logger p_logger )
	{
		logger = p_logger;
		document = p_document;
		this.loadFields();
	}
	/**  Load the fields data element */
	private void loadFields()
	{
		//<ConditionGroup>
		//	<Name>ARRestock</Name>	
	    //	<ConditionGroup>
	    //	<Condition>and|or</Condition>	
			//Fields:
			//	  <FieldCondition>
			//		<FieldName>strItemCode</FieldName>
			//		<FieldType>String</FieldType>
			//		<FieldCondition>EQ,LT,GT</FieldCondition>
			//		<FieldValue>650400</FieldValue>
			//	  </FieldCondition>
			//    </FieldCondition>		
			//</ConditionGroup>
			
		fieldName=document.getValue("FieldName",(String)null);
		fieldType=document.getValue("FieldType",(String)null);
		condition=document.getValue("FieldCondition",(String)null);
		value=document.getValue("FieldValue",(String)null);
	}
	/** Evaluate the field value data conditons and return any matching conditions ("" if none) */
	public String matchCondition(String p_fieldValue)
	{
		String returnVal = "";
		// Evaluate the controlling field 
		if(condition.compareToIgnoreCase("GT")==0)
		{
			if(fieldType.compareToIgnoreCase("Number")==0)
			{
				Double fieldValue = Double.parseDouble(p_fieldValue);
				Double conditionValue = Double.parseDouble(value);
				
				if(fieldValue>conditionValue)
				{	
					returnVal = fieldName + ":" + fieldValue.toString() + ":" + "GT" + ":" + conditionValue.toString();
				}
			}	
			if(fieldType.compareToIgnoreCase("String")==0)
			{
				if(p_fieldValue.toUpperCase().compareTo(value.toUpperCase())>0)
				{	
					returnVal = fieldName + ":" + p_fieldValue + ":" + "GT" + ":" + value;
				}
			}	
		}	
		
		if(condition.compareToIgnoreCase("LT")==0)
		{
			if(fieldType.compareToIgnoreCase("Number")==0)
			{
				Double fieldValue = Double.parseDouble(p_fieldValue);
				Double conditionValue = Double.parseDouble(value);
				
				if(fieldValue<conditionValue)
				{	
					returnVal = fieldName + ":" + fieldValue.toString() + ":" + "LT" + ":" + conditionValue.toString();
				}
			}	
			if(fieldType.compareToIgnoreCase("String")==0)
			{
				if(p_fieldValue.toUpperCase().compareTo(value.toUpperCase())<0)
				{	
					returnVal = fieldName + ":" + p_fieldValue + ":" + "LT" + ":" + value;
				}
			}	
		}
		
		if(condition.compareToIgnoreCase("EQ")==0)
		{
			if(fieldType.compareToIgnoreCase("Number")==0)
			{
				Double fieldValue = Double.parseDouble(p_fieldValue);
				Double conditionValue = Double.parseDouble(value);
				
				if(fieldValue.doubleValue()==conditionValue.doubleValue())
				{	
					returnVal = fieldName + ":" + fieldValue.toString() + ":" + "EQ" + ":" + conditionValue.toString();
				}
			}	
			if(fieldType.compareToIgnoreCase("String")==0)
			{
				if(p_fieldValue.toUpperCase().compareTo(value.toUpperCase())==0)
				{	
					returnVal = fieldName + ":" + p_fieldValue + ":" + "EQ" + ":" + value;
				}
			}
		}
		//if any condition matched, add the connector to the condition, this can be appended
		//on the overall condition...
		if(returnVal.length()>0)
		{
			returnVal = returnVal + " ; ";
		}
		return returnVal;
	}	
}
