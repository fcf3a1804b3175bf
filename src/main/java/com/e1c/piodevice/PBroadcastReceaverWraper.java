/*
 * Turns a received broadcast Intent into an XML text and hands it to the owning PBroadcastReceaver
 * through its sendData method. The owner supplies the action and category names, and the field map
 * given at construction decides which Intent extras are read. The result looks like <action
 * name=...><category name=.../><fields><field key=... value=.../>...</fields></action>. String
 * extras are stored as Base64 of their UTF-8 bytes, and every other field type gets an empty
 * value. Any failure while building or sending is logged and the broadcast is dropped.
 */
package com.e1c.piodevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.e1c.player.Base64;
import com.e1c.player.PLogger;

import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PBroadcastReceaverWraper extends BroadcastReceiver{
    private PBroadcastReceaver m_Owner = null;
    /**
     * Only the map's values are read. Each field element takes its key from field.name(), not from
     * the map key.
     */
    private HashMap<String, PBroadcastReceaverDataField> m_DataFields = new HashMap<String, PBroadcastReceaverDataField>();
    
    /**
     * The map is kept by reference, not copied, so later changes the caller makes to it show up in
     * the next onReceive.
     */
    PBroadcastReceaverWraper(PBroadcastReceaver owner, HashMap<String, PBroadcastReceaverDataField> fields) {
    	PLogger.write("PBroadcastReceaverWraper: <init> start");
    	m_Owner = owner;
        m_DataFields = fields;
        PLogger.write("PBroadcastReceaverWraper: <init> end");
    }
    
	/**
	 * Puts the delimiter between items but not after the last one. For example ["a","b"] with ";"
	 * gives "a;b". A null or empty list gives "".
	 */
	private static String stringsJoin(String delimiter, List<String> args)
	{
		String str = "";

		if (args != null && args.size() > 0)
		{
			StringBuilder sbStr = new StringBuilder();
			for (int i = 0; i < args.size(); i++)
			{
				sbStr.append(args.get(i));

				boolean isLast = (i == args.size() - 1);
				if (!isLast)
					sbStr.append(delimiter);
			}
			str = sbStr.toString();
		}

		return str;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	PLogger.write("PBroadcastReceaverWraper: onReceive start");
		PLogger.write("Context: " + context.toString());
		PLogger.write("intent: " + intent.toString());
    	
        // Without an owner or at least one field nothing is sent, not even an action element with
        // no fields.
        if (m_Owner == null || m_DataFields == null || m_DataFields.size() == 0){
        	PLogger.write("PBroadcastReceaverWraper: not initialized properly");
            return;
        } 
        String actionName = m_Owner.actionName();
    	String actionCategoryName = m_Owner.actionCategoryName();
        try {
        	
        	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            
            Document doc = docBuilder.newDocument();
            Element root_element = doc.createElement("action");
            doc.appendChild(root_element);
            
            Attr attr = doc.createAttribute("name");
            attr.setValue(actionName);
            root_element.setAttributeNode(attr);
            
            Element element = doc.createElement("category");
            root_element.appendChild(element);
            
            attr = doc.createAttribute("name");
            attr.setValue(actionCategoryName);
            element.setAttributeNode(attr);
            
            Element fields = doc.createElement("fields");
            root_element.appendChild(fields);
            String value = "";
            
            // HashMap iteration order is unspecified, so the order of field elements can vary
            // between builds and runs.
            for (Map.Entry<String, PBroadcastReceaverDataField> field_pair : m_DataFields.entrySet())
            {
            	PBroadcastReceaverDataField field = field_pair.getValue();
            	
            	Element field_element = doc.createElement("field");
            	fields.appendChild(field_element);
            	
            	attr = doc.createAttribute("key");
                attr.setValue(field.name());
                field_element.setAttributeNode(attr);
                
                // Only TYPE_STRING fields are read from the extras. A missing string extra and any
                // other type both end up as an empty value attribute.
                switch (field.type()) {
				case PBroadcastReceaverDataField.TYPE_STRING:
					value = intent.getStringExtra(field.name());
					if (value == null)
						value = "";
					break;
				default:
					value = "";
					break;
				}
                
            	attr = doc.createAttribute("value");
            	// An empty value stays "" and is not encoded, so a receiver sees an empty
            	// attribute rather than the encoding of zero bytes.
            	if(value.length() > 0){
	                Charset charset = Charset.forName("UTF-8");
	                byte[] buffer = value.getBytes(charset);
	                value = Base64.encodeToString(buffer, false);
            	}
            	attr.setValue(value);
                field_element.setAttributeNode(attr);
            }

            // write the content into String
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            
            final String data = writer.getBuffer().toString();
            
            PLogger.write("data: " + data);
            
            // The owner gets the whole serialized document as one string.
            m_Owner.sendData(data);
        } catch (Exception ex) {
        	PLogger.write("Exeption: " + ex.toString());
        }
    }
    
}
