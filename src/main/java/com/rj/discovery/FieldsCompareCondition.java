/*
 * Decides whether a condition passes by ordering two values taken from the item's parameters.
 * evaluate() expands placeholders in each of the four settings against parentItem.parameters. It
 * passes the results, with those same parameters as the row, to the static evaluate, which can
 * also be called on any row. The static method orders the two values first and then maps the
 * comparison word onto a test of that order. innerXml/toXml, loadFromMap/writeToMap and copy all
 * carry the four settings read by loadConfig.
 */
package com.rj.discovery;

import com.brirevex.ParameterMaps;
import com.brirevex.StringUtils;
import com.rj.common.database.DatabaseUtil;
import com.rj.common.xmlparser.Document;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Condition "Fields_Compare": compares the value of a field (a parameter of the item, that is a
 * value of its parent) with a given value or with another field. The comparison is EQ, NE, GT,
 * GE, LT, LE or the SQL operator itself; values compare as numbers when both are numbers, else as
 * text without regard to case.
 */
public class FieldsCompareCondition extends Condition {
	public String fieldName=null;
	public String comparison=null;
	public String compareValue=null;
	public String compareField=null;

	public FieldsCompareCondition(){
		super();
	}

	public FieldsCompareCondition(Document document,DiscoveryItem parentItem){
		super(document,parentItem);
		conditionType="Fields_Compare";
	}

	@Override
	public void loadConfig(){
		super.loadConfig();
		fieldName=document.getValue("strFieldName",null);
		comparison=document.getValue("strComparison",null);
		compareValue=document.getValue("strCompareValue",null);
		compareField=document.getValue("strCompareField",null);
	}

	@Override
	public Boolean evaluate(){
		HashMap<String,String> parameters=parentItem.parameters;
		return evaluate(parentItem.owner,ParameterMaps.expandPlaceholders(parameters,fieldName),
				ParameterMaps.expandPlaceholders(parameters,comparison),ParameterMaps.expandPlaceholders(parameters,compareValue),
				ParameterMaps.expandPlaceholders(parameters,compareField),parameters);
	}

	/** Compares row's fieldName with compareField's value in row, or with compareValue when no compareField is given. */
	public static Boolean evaluate(DiscoveryRules owner,String fieldName,String comparison,String compareValue,String compareField,HashMap<String,String> row){
		// The left side is always looked up by name. The right side is the literal compareValue
		// unless compareField is non-blank, in which case it is looked up too.
		String left=lookup(row,fieldName);
		String right=compareValue;
		if(!StringUtils.isBlank(compareField))
			right=lookup(row,compareField);
		int order;
		if(left==null || right==null){
			// Missing values are ordered rather than rejected: both null gives 0 (equal), only
			// left null gives -1, only right null gives 1, so a missing field sorts below any
			// value.
			order=(left==null?0:1)-(right==null?0:1);
		}else{
			try{
				// Numeric order when both trimmed texts parse as BigDecimal. "10" against "9"
				// gives 1, though as text it would sort first. compareTo ignores scale, so "2.0"
				// equals "2".
				order=new BigDecimal(left.trim()).compareTo(new BigDecimal(right.trim()));
			}catch(NumberFormatException e){
				// If either side is not a number the untrimmed texts are compared ignoring case,
				// so "abc" against "ABC" gives 0.
				order=left.compareToIgnoreCase(right);
			}
		}
		Boolean pass=false;
		// A blank comparison means EQ. The switch matches the SQL operator text that toSqlOperator
		// returns for the configured word.
		switch(DatabaseUtil.toSqlOperator(StringUtils.isBlank(comparison)?"EQ":comparison.trim())){
			case "=": pass=order==0; break;
			case "<>": case "!=": pass=order!=0; break;
			case ">": pass=order>0; break;
			case ">=": pass=order>=0; break;
			case "<": pass=order<0; break;
			case "<=": pass=order<=0; break;
			// An unrecognised comparison leaves pass false, so the condition fails after the
			// warning.
			default: owner.logger.warning("Fields.Compare::Unknown comparison:"+comparison);
		}
		owner.logger.finer("Fields.Compare::"+fieldName+"("+left+") "+comparison+" "+right+" = "+pass);
		return pass;
	}

	/**
	 * Tries the exact key first, then the upper-cased one, so rows with upper-cased keys still
	 * match a name written in any case. A null field or row gives null, which the ordering treats
	 * as missing.
	 */
	private static String lookup(HashMap<String,String> row,String field){
		if(field==null || row==null)
			return null;
		if(row.containsKey(field))
			return row.get(field);
		return row.get(field.toUpperCase());
	}

	/** The elements inside the Condition element. */
	String innerXml(){
		// Null settings are written as empty elements after the shared condition elements from the
		// superclass.
		String xml=super.toXml();
		xml+="\t\t<strFieldName>"+StringUtils.escapeXml(fieldName==null?"":fieldName)+"</strFieldName>\n";
		xml+="\t\t<strComparison>"+StringUtils.escapeXml(comparison==null?"":comparison)+"</strComparison>\n";
		xml+="\t\t<strCompareValue>"+StringUtils.escapeXml(compareValue==null?"":compareValue)+"</strCompareValue>\n";
		xml+="\t\t<strCompareField>"+StringUtils.escapeXml(compareField==null?"":compareField)+"</strCompareField>\n";
		return xml;
	}

	@Override
	public String toXml(){
		return "\t<Condition>\n"+innerXml()+"\t</Condition>\n";
	}

	@Override
	public void loadFromMap(HashMap<String,String> map){
		super.loadFromMap(map);
		fieldName=map.get("strFieldName".toUpperCase());
		comparison=map.get("strComparison".toUpperCase());
		compareValue=map.get("strCompareValue".toUpperCase());
		compareField=map.get("strCompareField".toUpperCase());
	}

	@Override
	public void writeToMap(HashMap<String,String> map){
		super.writeToMap(map);
		map.put("strFieldName".toUpperCase(),fieldName);
		map.put("strComparison".toUpperCase(),comparison);
		map.put("strCompareValue".toUpperCase(),compareValue);
		map.put("strCompareField".toUpperCase(),compareField);
	}

	@Override
	public Condition copy(){
		// The copy is built with no document and filled from this condition's map.
		FieldsCompareCondition c=new FieldsCompareCondition(null,parentItem);
		c.loadFromMap(toMap());
		return c;
	}
}
