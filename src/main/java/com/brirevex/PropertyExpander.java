package com.brirevex;

import java.util.HashMap;

public class PropertyExpander {

	// Expands "properties" inside a text string.
	// "properties" are encoded like ${property_name}.
	// Any ${x} token found inside a_text is replaced by the value of the
	// element in a_propertyMap whose key is "x".
	// Tokens whose key is not found in the property map are marked while
	// searching and are turned back into ${x} at the end.
	public static String expandProperties(String a_text,HashMap<String,String> a_propertyMap)
	{
		// Substituted values are searched again, so a property can refer to others. The 100-pass
		// cap, counted only on substitutions, stops endless expansion such as a value containing
		// its own token.
		Integer pass = 0;
		Boolean finished = false;
		Integer maxPasses = 100;

		while ((finished == false) && (pass < maxPasses))
		{
			Integer closeIndex = -1;
			closeIndex = StringUtils.indexOf(a_text,"}", 1, true);

			// If we found the closing tag.
			if (closeIndex > -1)
			{
				// Search for the opening "${" in the text up to and
				// including the closing "}".
				Integer openIndex = StringUtils.indexOf(a_text.substring(0,
						closeIndex + "}".length()),"${", 1, false);

				if (openIndex > -1)
				{
					// We have a "${".
					String item = a_text.substring(openIndex + 2,closeIndex);


					 // Unknown tokens are replaced by marker strings, so the next search for "}"
					 // moves past them. The markers become ${ and } after the loop, so text that
					 // already contains a marker is changed as well.
					 if (a_propertyMap.containsKey(item))
					 {
						 // replace substitutes every occurrence of the same token in one pass.
						 a_text = a_text.replace("${" + item + "}",
								 a_propertyMap.get(item)); // The property value.

						 pass++;
					 }
					 else
					 {
						 // We didn't find a value for this property.
						 /// so we mark this instace.
						 a_text = a_text.substring(0, openIndex) + "@@JDOE__OPENPROPERTY@@" +
						 a_text.substring(openIndex + "${".length(), 
								 closeIndex) + "@@JDOE__CLOSEPROPERTY@@" +
								 a_text.substring(closeIndex + 1);
					 }
				}
				else
					finished = true;
			}
			else
				finished = true;
		}

		// Now we go back and expand marked properties into variables.
		a_text = StringUtils.replace(a_text, "@@JDOE__OPENPROPERTY@@", "${");
		a_text = StringUtils.replace(a_text, "@@JDOE__CLOSEPROPERTY@@", "}");

		return a_text;
	}

}
