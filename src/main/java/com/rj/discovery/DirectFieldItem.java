package com.rj.discovery;

import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.Document;

/**
 * Field "Direct": the value is the strValue text with its placeholders resolved. A Line item keeps
 * a stored key value; in a Table item a comma list gives one row per part.
 */
public class DirectFieldItem extends DiscoveryFieldItem {

	public DirectFieldItem(){
		super();
	}

	public DirectFieldItem(DiscoveryItem discoveryItem){
		super(discoveryItem);
		method="Direct";
	}

	public DirectFieldItem(Document document,DiscoveryItem discoveryItem){
		super(document,discoveryItem);
		method="Direct";
	}

	@Override
	public void execute(){
		// process() copied the value before applySettings resolved it
		value=originalValue;
		if(discoveryItem.type.compareToIgnoreCase("Line")==0){
			ResultSetParser rs=getKeyValue();
			if(rs!=null && rs.next())
				value=rs.getString(1);
			else
				applyValueFunction(valueMap);
		}else{
			applyValueFunction(valueMap);
			if(value!=null)
				resultRows=splitValueRows();
		}
		processResultRows();
	}

	@Override
	public DiscoveryFieldItem copy(){
		DirectFieldItem item=new DirectFieldItem(discoveryItem);
		item.updateFromMap(toMap(),false);
		return item;
	}
}
